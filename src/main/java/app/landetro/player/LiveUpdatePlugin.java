package app.landetro.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Actualización "en caliente" del web del APK: se descarga un paquete web
 * firmado, se descomprime en almacenamiento interno y Capacitor sirve el
 * WebView desde ahí en vez de desde los assets del APK.
 *
 * <p>El paquete nuevo queda "en prueba" hasta que el propio web confirma
 * con {@link #ready} que arrancó bien. Si tras {@code MAX_TRIAL_BOOTS}
 * arranques no lo ha confirmado, {@link #beforeBridge} lo marca como malo
 * y vuelve al último paquete bueno.
 */
@CapacitorPlugin(name = "LiveUpdate")
public class LiveUpdatePlugin extends Plugin {

    private static final String TAG = "LiveUpdate";
    // preferencias de Capacitor
    private static final String PREFS_CAPACITOR = "CapWebViewSettings";
    // preferencias propias (arranques de prueba y paquetes descartados)
    private static final String PREFS = "live_update";
    // carpeta desde la que Capacitor sirve el web; "" para los assets
    private static final String KEY_SERVER_BASE = "serverBasePath";
    /**
     * MAX_DOWNLOAD is 60 MiB (62,914,560 bytes).
     */
    private static final long MAX_DOWNLOAD = 60L * 1024 * 1024;
    private static final int MAX_REDIRECTS = 5;
    /**
     * Trace: the download sets boots to 0. Unconfirmed boots 1 and 2 raise it to 1 and 2. On the
     * third boot the package is reverted.
     */
    private static final int MAX_TRIAL_BOOTS = 2;
    private static final String PREF_TRIAL = "trial";
    private static final String PREF_TRIAL_BOOTS = "trialBoots";
    private static final String PREF_GOOD = "good";
    private static final String PREF_BAD = "bad";
    private static final String PREF_REVERTED = "reverted";

    /**
     * A single thread, so downloads and the cleanup from ready never overlap.
     */
    private final ExecutorService pool = Executors.newSingleThreadExecutor();
    private volatile boolean busy;

    private File webDir() {
        return new File(getContext().getFilesDir(), "web");
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static SharedPreferences capPrefs(Context context) {
        return context.getSharedPreferences(PREFS_CAPACITOR, Context.MODE_PRIVATE);
    }

    /** La carpeta del paquete que se está sirviendo, o "" si se sirve el empaquetado en assets. */
    private String served() {
        String base = getBridge().getServerBasePath();
        // Any base path outside the web folder, such as the assets, is reported as "".
        return base != null && base.startsWith(webDir().getAbsolutePath()) ? base : "";
    }

    /** El código de una carpeta de versión (su nombre), o -1 si no es un número. */
    private static long codeOf(String path) {
        try {
            // The folder name is the code: ".../web/42" gives 42, while "tmp-42" gives -1.
            return path.isEmpty() ? -1 : Long.parseLong(new File(path).getName());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Set<String> split(String list) {
        Set<String> out = new HashSet<>();
        // Example: "12, 15,," gives {"12", "15"}.
        for (String code : list.split(",")) {
            if (!code.trim().isEmpty()) {
                out.add(code.trim());
            }
        }
        return out;
    }

    /** Joins a set of codes with commas, the same format {@link #split} reads
     * back. Used to merge a newly-bad code into the persisted {@code bad}
     * list. An empty set is an empty string, which {@link #split} already
     * handles as "no codes". */
    private static String join(Set<String> codes) {
        StringBuilder out = new StringBuilder();
        for (String code : codes) {
            if (out.length() > 0) {
                out.append(',');
            }
            out.append(code);
        }
        return out.toString();
    }

    /** El código del paquete web empaquetado en el APK, o 0 si no se puede leer. */
    private long builtinCode() {
        try (InputStream stream = getContext().getAssets().open(
            (WebPackage.COMPAT_ASSETS_DIR != null ? WebPackage.COMPAT_ASSETS_DIR : "public")
                + "/web-version.json"
        )) {
            byte[] buffer = new byte[4096];
            // Only this first read, at most 4096 bytes, is parsed. Text that does not parse as
            // JSON gives 0.
            int read = stream.read(buffer);
            return new JSONObject(new String(buffer, 0, Math.max(0, read), StandardCharsets.UTF_8))
                .optLong("code", 0);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Corre antes de crear el puente, así que solo toca preferencias. Si el
     * paquete en prueba ya agotó sus arranques de prueba sin confirmarse, se
     * marca como malo y se vuelve al último paquete bueno.
     */
    public static void beforeBridge(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            SharedPreferences capacitor = capPrefs(context);
            String trial = prefs.getString(PREF_TRIAL, "");
            String planned = capacitor.getString(KEY_SERVER_BASE, "");
            // This acts only while the trial folder is still the one Capacitor is set to serve.
            if (trial.isEmpty() || !trial.equals(planned)) {
                return;
            }

            int boots = prefs.getInt(PREF_TRIAL_BOOTS, 0);
            if (boots < MAX_TRIAL_BOOTS) {
                // todavía le quedan arranques de prueba
                prefs.edit().putInt(PREF_TRIAL_BOOTS, boots + 1).commit();
                return;
            }

            String rejected = new File(trial).getName();
            Log.w(TAG, "El paquete web " + rejected + " no arranca: se vuelve al anterior");
            Set<String> bad = split(prefs.getString(PREF_BAD, ""));
            bad.add(rejected);
            // If no good package was ever recorded, "" sends Capacitor back to the assets.
            capacitor.edit().putString(KEY_SERVER_BASE, prefs.getString(PREF_GOOD, "")).commit();
            prefs.edit()
                .putString(PREF_TRIAL, "")
                .putInt(PREF_TRIAL_BOOTS, 0)
                .putString(PREF_BAD, join(bad))
                .putString(PREF_REVERTED, rejected)
                .commit();
        } catch (RuntimeException e) {
            Log.e(TAG, "beforeBridge", e);
        }
    }

    /** Descarga una dirección a un archivo, siguiendo las redirecciones a mano. */
    private void fetch(String address, File file) throws IOException {
        URL url = new URL(address);
        // Six requests at most: if the sixth is still a 3xx, the loop ends in "too many
        // redirects".
        for (int redirects = 0; redirects <= MAX_REDIRECTS; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(false);
            try {
                int status = connection.getResponseCode();
                if (status >= 300 && status < 400) {
                    // Nunca saltar de HTTPS a una dirección sin cifrar
                    URL next = new URL(url, connection.getHeaderField("Location"));
                    if ("https".equals(url.getProtocol()) && !"https".equals(next.getProtocol())) {
                        throw new IOException("Redirección no segura");
                    }
                    url = next;
                    continue;
                }
                if (status != 200) {
                    throw new IOException("Error " + status + " al descargar el paquete");
                }
                try (
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(file)
                ) {
                    byte[] buffer = new byte[64 * 1024];
                    long downloaded = 0;
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        downloaded += read;
                        if (downloaded > MAX_DOWNLOAD) {
                            throw new IOException("El paquete es demasiado grande");
                        }
                        out.write(buffer, 0, read);
                    }
                    // Returning here still runs the finally block, which disconnects.
                    return;
                }
            } finally {
                connection.disconnect();
            }
        }
        throw new IOException("Demasiadas redirecciones");
    }

    /** Vuelve al web empaquetado en el APK y olvida el paquete en prueba. */
    public static void useBuiltinOnly(Context context) {
        try {
            capPrefs(context).edit().putString(KEY_SERVER_BASE, "").commit();
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(PREF_TRIAL, "")
                .putInt(PREF_TRIAL_BOOTS, 0)
                .commit();
        } catch (RuntimeException e) {
            Log.e(TAG, "useBuiltinOnly", e);
        }
    }

    /**
     * Carga ya el paquete pendiente, contando la carga como uno de sus
     * arranques de prueba.
     */
    @PluginMethod
    public void applyNow(PluginCall call) {
        String planned = capPrefs(getContext()).getString(KEY_SERVER_BASE, "");
        // Nothing is loaded when there is no pending path, when it is already served, or when it
        // lacks index.html.
        if (planned.isEmpty() || planned.equals(served()) || !new File(planned, "index.html").isFile()) {
            call.resolve();
            return;
        }
        SharedPreferences prefs = prefs();
        // The boot is counted before the reload, so a load that crashes still uses up one trial
        // boot.
        prefs.edit().putInt(PREF_TRIAL_BOOTS, prefs.getInt(PREF_TRIAL_BOOTS, 0) + 1).commit();
        call.resolve();
        getActivity().runOnUiThread(() -> getBridge().setServerBasePath(planned));
    }

    /** Descarga el paquete de un web, lo verifica y lo descomprime. */
    @PluginMethod
    public void download(PluginCall call) {
        String url = call.getString("url", "");
        // A missing code reads as 0 and is rejected below.
        long code = call.getData().optLong("code", 0);
        String sha256 = call.getString("sha256", "").toLowerCase();
        // sin nativeApi se asume una versión nativa desconocida y se rechaza
        long nativeApi = call.getData().optLong("nativeApi", Long.MAX_VALUE);
        String signature = call.getString("signature", "");

        // Compatibility builds never take hot updates.
        if (WebPackage.COMPAT_ASSETS_DIR != null) {
            call.reject("Versión de compatibilidad (WebView " + WebPackage.COMPAT_WEBVIEW_VERSION
                + "): sin actualización en caliente");
            return;
        }
        if (busy) {
            call.reject("Ya hay una descarga en marcha");
            return;
        }
        if (!url.startsWith("https://")) {
            call.reject("Dirección no válida");
            return;
        }
        if (!sha256.matches("[0-9a-f]{64}") || code <= 0) {
            call.reject("Paquete no válido");
            return;
        }
        // se rechaza un paquete que pide una API nativa más nueva que la de
        // esta app (1)
        if (nativeApi > 1) {
            call.reject("El paquete necesita una versión nativa más nueva");
            return;
        }
        if (split(prefs().getString(PREF_BAD, "")).contains(String.valueOf(code))) {
            call.reject("Paquete descartado antes");
            return;
        }
        String current = served();
        // The code is compared with what is served now, not with a pending package.
        if (code <= (current.isEmpty() ? builtinCode() : codeOf(current))) {
            call.reject("No es más nuevo que el actual");
            return;
        }
        Context context = getContext();
        if (TextUtils.isEmpty(context.getString(R.string.update_public_key).trim())) {
            call.reject("Firma no válida");
            return;
        }
        // la firma cubre el código, el sha256 y la API nativa
        String manifest = "landetro-web:1\n" + code + "\n" + sha256 + "\n" + nativeApi + "\n";
        if (!UpdateSignature.verify(context, manifest, signature)) {
            call.reject("Firma no válida");
            return;
        }

        busy = true;
        pool.execute(() -> {
            File zip = new File(webDir(), "download.zip");
            // Files are extracted under tmp- and then renamed, so a half-extracted folder is never
            // served under a numeric name.
            File extracting = new File(webDir(), "tmp-" + code);
            File serving = new File(webDir(), String.valueOf(code));
            try {
                webDir().mkdirs();
                fetch(url, zip);
                if (!WebPackage.sha256(zip).equals(sha256)) {
                    throw new IOException("El paquete no coincide (sha256)");
                }
                WebPackage.delete(extracting);
                WebPackage.unzip(zip, extracting);
                // The folder being served is never deleted. Any other folder with this code is
                // replaced.
                if (!serving.getAbsolutePath().equals(current)) {
                    WebPackage.delete(serving);
                }
                if (!extracting.renameTo(serving)) {
                    throw new IOException("No se pudo mover el paquete");
                }
                SharedPreferences prefs = prefs();
                // el paquete nuevo se sirve en el siguiente arranque, en prueba
                capPrefs(getContext()).edit().putString(KEY_SERVER_BASE, serving.getAbsolutePath()).commit();
                prefs.edit()
                    .putString(PREF_TRIAL, serving.getAbsolutePath())
                    .putInt(PREF_TRIAL_BOOTS, 0)
                    .commit();

                JSObject result = new JSObject();
                result.put("code", code);
                call.resolve(result);
            } catch (Exception e) {
                WebPackage.delete(extracting);
                call.reject(
                    e.getMessage() != null ? e.getMessage() : "No se pudo descargar el paquete"
                );
            } finally {
                // The zip is deleted whether the download succeeds or fails. busy is cleared last.
                zip.delete();
                busy = false;
            }
        });
    }

    /** Estado de las actualizaciones: códigos integrado, servido y pendiente, y paquetes descartados. */
    @PluginMethod
    public void info(PluginCall call) {
        SharedPreferences prefs = prefs();
        String current = served();
        String pending = capPrefs(getContext()).getString(KEY_SERVER_BASE, "");
        long builtin = builtinCode();
        JSObject result = new JSObject();
        result.put("nativeApi", 1);
        result.put("builtin", builtin);
        // -1 when the served folder's name is not a number.
        result.put("code", current.isEmpty() ? builtin : codeOf(current));
        // paquete descargado que aún no se está sirviendo
        result.put(
            "pending",
            pending.isEmpty() || pending.equals(current) || !new File(pending).isDirectory()
                ? 0
                : codeOf(pending)
        );
        JSONArray bad = new JSArray();
        for (String code : split(prefs.getString(PREF_BAD, ""))) {
            bad.put(code);
        }
        result.put("bad", bad);
        String reverted = prefs.getString(PREF_REVERTED, "");
        result.put("reverted", reverted.isEmpty() ? 0 : Long.parseLong(reverted));
        // The reverted code is reported once and then cleared.
        if (!reverted.isEmpty()) {
            prefs.edit().remove(PREF_REVERTED).apply();
        }
        call.resolve(result);
    }

    /**
     * El web avisa de que ha arrancado bien: el paquete servido pasa a ser
     * el bueno y se borran las carpetas que ya no hacen falta.
     */
    @PluginMethod
    public void ready(PluginCall call) {
        SharedPreferences prefs = prefs();
        String current = served();
        String trial = prefs.getString(PREF_TRIAL, "");
        SharedPreferences.Editor edit = prefs.edit();
        // The trial is closed only if the confirmed package is the trial one.
        if (!trial.isEmpty() && trial.equals(current)) {
            edit.putString(PREF_TRIAL, "").putInt(PREF_TRIAL_BOOTS, 0);
        }
        // Recorded even when it is "", meaning the assets are now the good package.
        edit.putString(PREF_GOOD, current).apply();

        pool.execute(() -> {
            // Read here, after any download queued before this cleanup has set its folder.
            String pending = capPrefs(getContext()).getString(KEY_SERVER_BASE, "");
            File[] folders = webDir().listFiles();
            if (folders == null) {
                return;
            }
            for (File folder : folders) {
                String path = folder.getAbsolutePath();
                // The served and pending folders are kept. Nothing is deleted while a download
                // runs, so its tmp folder survives.
                if (!busy && !path.equals(current) && !path.equals(pending)) {
                    WebPackage.delete(folder);
                }
            }
        });
        call.resolve();
    }

    @Override
    public void handleOnDestroy() {
        pool.shutdownNow();
    }
}
