package app.landetro.player;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.JSObject;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.GZIPInputStream;

/**
 * Descargas nativas a la caché de la app.
 *
 * El plugin solo hace GET a http/https, guarda las respuestas dentro de su
 * directorio de caché (el cliente solo puede borrar archivos de allí) y las
 * descargas en curso se pueden cancelar por id.
 */
@CapacitorPlugin(name = "FileFetch")
public class FileFetchPlugin extends Plugin {

    /**
     * MAX_BYTES is 200 MiB (209,715,200 bytes). Bytes are counted after gzip decoding, so the
     * limit applies to what lands on disk.
     */
    private static final int MAX_REDIRECTS = 5;
    private static final long MAX_BYTES = 200L * 1024 * 1024;

    /**
     * Two workers, so a third get waits in the queue. Only such a queued task can be dropped by
     * cancel before it starts.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(2);
    // descargas vivas indexadas por id, para poder cancelarlas
    private final Map<String, FetchTask> running = new ConcurrentHashMap<>();

    /**
     * Every served file lives directly in this folder. remove only deletes direct children of it,
     * and load empties it.
     */
    private File dir() {
        return new File(getContext().getCacheDir(), "fetch");
    }

    /** Descarga una dirección http/https a la caché. */
    @PluginMethod
    public void get(PluginCall call) {
        String address = call.getString("url", "");
        int timeout = call.getInt("timeoutMs", 180000);
        String id = call.getString("id", null);

        if (!address.startsWith("http://") && !address.startsWith("https://")) {
            call.reject("Dirección no válida");
            return;
        }

        FetchTask task = new FetchTask();
        task.call = call;
        if (id != null) {
            // Without an id the download is never registered, so cancel cannot reach it.
            running.put(id, task);
        }
        task.worker = pool.submit(() -> {
            // cancel reads this before trying to drop the task from the queue. It is set first
            // thing, before any network work.
            task.started = true;
            // A random name keeps parallel downloads from writing to the same file.
            File file = new File(dir(), UUID.randomUUID() + ".part");
            HttpURLConnection connection = null;
            // Tope de tiempo TOTAL para la descarga: el readTimeout solo
            // salta si el servidor se queda callado del todo.
            long deadline = System.currentTimeMillis() + 2L * Math.max(timeout, 10000);
            try {
                dir().mkdirs();
                URL url = new URL(address);
                int status = 0;
                for (int redirects = 0; ; redirects++) {
                    if (task.cancelled) {
                        throw new InterruptedIOException("Cancelada");
                    }
                    connection = (HttpURLConnection) url.openConnection();
                    task.connection = connection;
                    // timeout de conexión acotado aunque el de lectura sea
                    // mayor
                    connection.setConnectTimeout(Math.min(timeout, 30000));
                    connection.setReadTimeout(timeout);
                    // Redirects are followed by hand so the scheme of every hop can be checked.
                    connection.setInstanceFollowRedirects(false);
                    // gzip negociado a mano: al fijar Accept-Encoding, la
                    // descompresión corre de nuestra cuenta.
                    connection.setRequestProperty("Accept-Encoding", "gzip");
                    status = connection.getResponseCode();
                    // A 3xx with no Location, or one reached after 5 followed redirects, falls
                    // through. Its body is then saved with the 3xx status.
                    if (status >= 300 && status < 400
                        && connection.getHeaderField("Location") != null
                        && redirects < MAX_REDIRECTS) {
                        // El Location puede venir relativo: se resuelve
                        // contra la dirección actual. Solo se permite
                        // quedarse en http/https.
                        URL next = new URL(url, connection.getHeaderField("Location"));
                        if (!"http".equals(next.getProtocol())
                            && !"https".equals(next.getProtocol())) {
                            throw new IOException("Redirección no válida");
                        }
                        // no se permite bajar de https a http
                        if ("https".equals(url.getProtocol())
                            && "http".equals(next.getProtocol())) {
                            throw new IOException("El servidor redirige a una dirección sin cifrar");
                        }
                        connection.disconnect();
                        // Set to null so the finally block does not disconnect an old hop a second
                        // time.
                        connection = null;
                        url = next;
                        continue;
                    }
                    break;
                }

                // Las páginas de error (4xx, 5xx) se guardan igualmente.
                InputStream body = status >= 400
                    ? connection.getErrorStream()
                    : connection.getInputStream();
                long bytes = 0;
                if (body != null) {
                    if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                        body = new GZIPInputStream(body);
                    }
                    try (InputStream in = body; OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[64 * 1024];
                        int read;
                        while ((read = in.read(buffer)) > 0) {
                            // el cliente canceló: se libera el worker
                            if (task.cancelled) {
                                throw new InterruptedIOException("Cancelada");
                            }
                            if (System.currentTimeMillis() > deadline) {
                                throw new IOException("Tiempo agotado");
                            }
                            // The total is checked before writing, so the file never exceeds
                            // MAX_BYTES.
                            bytes += read;
                            if (bytes > MAX_BYTES) {
                                throw new IOException("La respuesta es demasiado grande");
                            }
                            out.write(buffer, 0, read);
                        }
                    }
                } else {
                    // An empty file is still created, so the returned path always exists, with
                    // size 0.
                    file.createNewFile();
                }

                // The name changes from .part to .body only after the body is fully written.
                File served = new File(dir(), file.getName().replace(".part", ".body"));
                if (!file.renameTo(served)) {
                    throw new IOException("No se pudo guardar la descarga");
                }
                JSObject result = new JSObject();
                result.put("status", status);
                result.put("path", served.getAbsolutePath());
                result.put("size", bytes);
                result.put("contentType", connection.getContentType());
                call.resolve(result);
            } catch (Exception e) {
                // Any failure, cancellation included, deletes the partial file.
                file.delete();
                // una cancelación se informa como ABORTED, no como error
                // de red
                if (task.cancelled) {
                    call.reject("Cancelada", "ABORTED");
                } else {
                    call.reject(
                        e.getMessage() == null ? "Error de red" : e.getMessage(),
                        "NETWORK",
                        e
                    );
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                if (id != null) {
                    // The two-argument remove leaves alone a newer download registered under the
                    // same id.
                    running.remove(id, task);
                }
            }
        });
    }

    /** Borra un archivo servido. El cliente solo puede borrar de su caché. */
    @PluginMethod
    public void remove(PluginCall call) {
        String path = call.getString("path", "");
        File file = new File(path);
        // Only a direct child of the fetch folder is deleted. Any other path is ignored, and the
        // call still succeeds.
        if (file.getParentFile() != null && file.getParentFile().equals(dir())) {
            file.delete();
        }
        call.resolve();
    }

    /**
     * Cancela una descarga en curso. Si el worker no había empezado, se saca
     * de la cola y se responde ya; si no, se corta el socket y el propio
     * worker responde a su llamada.
     */
    @PluginMethod
    public void cancel(PluginCall call) {
        String id = call.getString("id", null);
        FetchTask task = id == null ? null : running.get(id);
        if (task != null) {
            task.cancelled = true;
            Future<?> worker = task.worker;
            // cancel(false) succeeds only if the worker never started.
            if (!task.started && worker != null && worker.cancel(false)) {
                // nunca llegó a arrancar: no queda nada que cortar
                running.remove(id, task);
                // The worker will never run, so the response to the queued get is sent here.
                task.call.reject("Cancelada", "ABORTED");
            } else {
                // en marcha: cortar el socket y dejar que el worker
                // responda con el error de "cancelada"
                HttpURLConnection connection = task.connection;
                if (connection != null) {
                    // Disconnecting unblocks a read waiting on the socket. The worker then fails
                    // and reports ABORTED, because the flag above was already set.
                    connection.disconnect();
                }
                if (worker != null) {
                    worker.cancel(true);
                }
            }
        }
        call.resolve();
    }

    @Override
    public void handleOnDestroy() {
        // interrumpe las descargas en curso
        pool.shutdownNow();
    }

    @Override
    public void load() {
        // se borran las descargas que quedaron de sesiones anteriores
        File[] leftovers = dir().listFiles();
        if (leftovers != null) {
            for (File leftover : leftovers) {
                //noinspection ResultOfMethodCallIgnored
                leftover.delete();
            }
        }
    }
}
