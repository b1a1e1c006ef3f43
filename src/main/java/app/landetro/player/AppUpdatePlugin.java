/*
 * Downloads, verifies and installs a newer APK of this same app, and reports progress and
 * installer results to the JavaScript side as "progress" and "status" events. download checks the
 * URL, the hash format and the manifest signature on the calling thread, then queues the transfer
 * on the single worker thread. The transfer streams into a .part file while hashing it, renames it
 * to the cached APK, and only then saves the manifest in the "app_update" preferences. install
 * re-checks the cached file against that saved manifest and writes it into a PackageInstaller
 * session. That session reports back through a broadcast to the receiver registered in load, so
 * load must have run before any install result can reach JavaScript.
 */
package app.landetro.player;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.content.IntentCompat;
import androidx.core.content.pm.PackageInfoCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.JSObject;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * AppUpdate.download / AppUpdate.install: descarga el APK de la última versión,
 * comprueba que coincide con el manifiesto firmado y lo instala con el
 * instalador del sistema.
 */
@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {
    private static final String TAG = "AppUpdate";
    /**
     * PREFS and PREF_SELF_AT are package-visible. PREF_SELF_AT holds the wall-clock millis written
     * just before a session is handed to the installer.
     */
    static final String PREFS = "app_update";
    static final String PREF_SELF_AT = "selfUpdateAt";
    /**
     * Action of the broadcast that the installer's PendingIntent sends back. The receiver filters
     * on it and the intent is pinned to this package.
     */
    private static final String ACTION_STATUS = "app.landetro.player.UPDATE_STATUS";
    /**
     * The four pending-manifest keys are written together only after a successful download, and
     * getDownloadError reads them back before installing.
     */
    private static final String PREF_CODE = "pendingCode";
    private static final String PREF_SHA = "pendingSha256";
    private static final String PREF_MIN = "pendingMin";
    private static final String PREF_SIG = "pendingSignature";

    // Un único hilo: las descargas no compiten por el ancho de banda y una
    // install no se cruza con una download a medias.
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Created in load and unregistered in handleOnDestroy. It stays null if load never ran.
     */
    private BroadcastReceiver receiver;

    @Override
    public void load() {
        // Recibe el resultado de la sesión de PackageInstaller.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleStatus(intent);
            }
        };
        // The receiver is not exported, yet it still gets the installer result, because the
        // PendingIntent is created by this app and is explicit to its package.
        ContextCompat.registerReceiver(getContext(), receiver, new IntentFilter(ACTION_STATUS),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        // Queued on the worker, so the cleanup finishes before any download or install queued
        // later starts.
        worker.execute(() -> dropStaleApk());
    }

    /**
     * Borra el APK descargado cuando no es más nuevo que la versión instalada
     * o no se puede leer.
     */
    private void dropStaleApk() {
        File apk = apkFile();
        if (!apk.exists()) return;
        try {
            PackageManager pm = getContext().getPackageManager();
            PackageInfo downloaded = pm.getPackageArchiveInfo(apk.getPath(), 0);
            PackageInfo installed = pm.getPackageInfo(getContext().getPackageName(), 0);
            // Keeps the file only if it is strictly newer. With 41 installed, a cached 42 stays,
            // while a cached 42 over an installed 42 is deleted. A null archive info or any
            // exception falls through to the delete.
            if (downloaded != null && PackageInfoCompat.getLongVersionCode(downloaded)
                    > PackageInfoCompat.getLongVersionCode(installed)) return;
        } catch (Exception e) {
            // un APK corrupto no debe quedarse ocupando la caché
        }
        apk.delete();
    }

    @Override
    public void handleOnDestroy() {
        if (receiver != null) getContext().unregisterReceiver(receiver);
        // shutdownNow interrupts the running task, and queued tasks never start.
        worker.shutdownNow();
    }

    /** Versión instalada y si esta app puede instalar actualizaciones. */
    @PluginMethod
    public void info(PluginCall call) {
        try {
            PackageInfo pi = getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0);
            JSObject ret = new JSObject();
            ret.put("versionCode", PackageInfoCompat.getLongVersionCode(pi));
            ret.put("versionName", pi.versionName);
            ret.put("canInstall", canInstall());
            // true when the compiled update_public_key resource has any non-whitespace content.
            ret.put("signed", !TextUtils.isEmpty(
                    getContext().getString(R.string.update_public_key).trim()));
            call.resolve(ret);
        } catch (PackageManager.NameNotFoundException e) {
            // Only thrown if the app's own package can't be found.
            call.reject("Sin información del paquete", e);
        }
    }

    /** Comprueba la firma del manifiesto publicado, sin descargar nada. */
    @PluginMethod
    public void verify(PluginCall call) {
        // Reads the fields exactly as download does, so JavaScript can check a manifest first.
        // Missing numbers become 0 and missing strings become "".
        boolean ok = UpdateSignature.verifyApk(getContext(), readLong(call, "versionCode"),
                call.getString("sha256", "").toLowerCase(), readLong(call, "minVersionCode"),
                call.getString("signature", ""));
        if (!ok) Log.w(TAG, "version.json sin firma válida: no se actualiza");
        JSObject ret = new JSObject();
        ret.put("ok", ok);
        call.resolve(ret);
    }

    /** Abre el ajuste que permite a esta app instalar aplicaciones. */
    @PluginMethod
    public void openInstallSettings(PluginCall call) {
        try {
            // On API 26 and later this opens the per-app "install unknown apps" screen for this
            // package. Earlier versions have only the global security screen.
            Intent intent = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    ? new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + getContext().getPackageName()))
                    : new Intent(Settings.ACTION_SECURITY_SETTINGS);
            getActivity().startActivity(intent);
            call.resolve();
        } catch (android.content.ActivityNotFoundException e) {
            // Falls back to the security screen when the per-app screen has no handler on this
            // device.
            try {
                getActivity().startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                call.resolve();
            } catch (android.content.ActivityNotFoundException e2) {
                call.reject("Este dispositivo no tiene esos ajustes", e2);
            }
        }
    }

    /** Lee un número de la llamada como long; 0 si falta o no es numérico. */
    private static long readLong(PluginCall call, String name) {
        // JSON numbers from the bridge are accepted as Double, Float or Integer and truncated by
        // longValue. For example, 42.0 gives 42 and 3.9 gives 3, while a string "42" or any other
        // type gives 0.
        Object value = call.getData().opt(name);
        Double number;
        if (value instanceof Double) {
            number = (Double) value;
        } else if (value instanceof Float) {
            number = ((Float) value).doubleValue();
        } else if (value instanceof Integer) {
            number = ((Integer) value).doubleValue();
        } else {
            number = null;
        }
        return number == null ? 0 : number.longValue();
    }

    /**
     * @param call.url URL https del APK
     * @param call.sha256 hash esperado, de version.json del mismo release
     * Resuelve con {size}. Progreso por el evento «progress».
     */
    @PluginMethod
    public void download(PluginCall call) {
        String url = call.getString("url", "");
        String sha256 = call.getString("sha256", "").toLowerCase();
        // Los números llegan del puente a JS como double.
        long code = readLong(call, "versionCode");
        long min = readLong(call, "minVersionCode");
        String signature = call.getString("signature", "");
        // Debuggable builds may also use plain http. Release builds accept only https.
        boolean debuggable = (getContext().getApplicationInfo().flags
                & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (!url.startsWith("https://")
                && !(debuggable && url.startsWith("http://"))) {
            call.reject("Dirección no válida");
            return;
        }
        // The hash is lowercased first, so uppercase hex is also accepted, but it must be exactly
        // 64 hex characters.
        if (!sha256.matches("[0-9a-f]{64}")) {
            call.reject("Falta la huella del APK");
            return;
        }
        // Si el manifiesto no está firmado no se descarga ni el APK: un hash
        // servido por el mismo punto que el archivo no prueba nada.
        if (!UpdateSignature.verifyApk(getContext(), code, sha256, min, signature)) {
            Log.w(TAG, "version.json sin firma válida: no se descarga");
            call.reject("La actualización no está firmada", "BAD_SIGNATURE");
            return;
        }
        // Lo descargado se acepta o se rechaza según el manifiesto: se guarda,
        // si la descarga sale bien, para volver a comprobarlo antes de instalar.
        SharedPreferences.Editor manifest = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putLong(PREF_CODE, code)
                .putString(PREF_SHA, sha256)
                .putLong(PREF_MIN, min)
                .putString(PREF_SIG, signature);
        // The call stays open and is resolved or rejected later from the worker thread.
        worker.execute(() -> downloadApk(url, sha256, manifest, call));
    }

    private void downloadApk(String url, String sha256, SharedPreferences.Editor manifest, PluginCall call) {
        File apk = apkFile();
        // Bytes go to a sibling file, so an interrupted transfer never leaves partial data at the
        // path that install and dropStaleApk read.
        File part = new File(apk.getParentFile(), "LandeTro.apk.part");
        HttpURLConnection conn = null;
        try {
            apk.getParentFile().mkdirs();
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // Any status other than 200 rejects the call with the server's code in the message.
            if (conn.getResponseCode() != 200) {
                throw new Exception("El servidor respondió " + conn.getResponseCode());
            }
            // This is -1 when the server sends no length, and that value is passed through
            // unchanged in the progress events.
            long total = conn.getContentLengthLong();
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long loaded = 0;
            long lastTick = 0;
            try (InputStream in = conn.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    // The SHA-256 is computed while streaming, so the file is never read a second
                    // time for it.
                    digest.update(buf, 0, n);
                    loaded += n;
                    long now = SystemClock.elapsedRealtime();
                    // Throttles events to at most one per 250 ms. The call after the loop
                    // guarantees a final event with the full byte count.
                    if (now - lastTick > 250) {
                        progress(loaded, total);
                        lastTick = now;
                    }
                }
            }
            progress(loaded, total);
            // Lowercase hex of the digest, compared with the lowercased expected value.
            if (!hex(digest.digest()).equals(sha256)) {
                throw new Exception("El archivo descargado no coincide con el publicado");
            }
            // The old APK is removed first. If that fails, the new file is not moved over it and
            // the call rejects.
            if (apk.exists() && !apk.delete()) {
                throw new Exception("No se pudo reemplazar la descarga anterior");
            }
            if (!part.renameTo(apk)) {
                throw new Exception("No se pudo guardar la descarga");
            }
            manifest.apply();
            JSObject ret = new JSObject();
            ret.put("size", loaded);
            call.resolve(ret);
        } catch (Exception e) {
            // Any failure removes the partial file. The message falls back to a fixed text when
            // the exception has none.
            part.delete();
            call.reject(e.getMessage() != null ? e.getMessage() : "Error de descarga", e);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private void progress(long loaded, long total) {
        JSObject event = new JSObject();
        event.put("loaded", loaded);
        event.put("total", total);
        notifyListeners("progress", event);
    }

    /** Entrega el APK a Android para que pida confirmación de instalación. */
    @PluginMethod
    public void install(PluginCall call) {
        File apk = apkFile();
        // The cheap checks run on the calling thread. The re-verification and copy run on the
        // worker, after any queued download.
        if (!apk.exists()) {
            call.reject("No hay ninguna actualización descargada");
            return;
        }
        if (!canInstall()) {
            call.reject("Falta el permiso para instalar aplicaciones", "NO_PERMISSION");
            return;
        }
        worker.execute(() -> installApk(apk, call));
    }

    /**
     * Vuelve a comprobar el APK descargado contra el manifiesto guardado: firma
     * del manifiesto, hash, paquete y, con clave pública compilada, código de
     * versión. Devuelve el motivo del rechazo, o null si es válido.
     */
    private String getDownloadError(File apk) {
        // Runs on the worker. Checks run in order, and the first failure's message is returned.
        SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // With no saved manifest the values are 0 and "" and go to UpdateSignature.verifyApk
        // unchanged.
        long code = prefs.getLong(PREF_CODE, 0);
        String sha256 = prefs.getString(PREF_SHA, "");
        if (!UpdateSignature.verifyApk(getContext(), code, sha256,
                prefs.getLong(PREF_MIN, 0),
                prefs.getString(PREF_SIG, ""))) {
            return "La actualización no está firmada";
        }
        try {
            // The file is hashed again from disk, so the check covers the bytes that are actually
            // handed to the installer.
            if (!WebPackage.sha256(apk).equals(sha256)) {
                return "El archivo descargado no coincide con el publicado";
            }
            PackageManager pm = getContext().getPackageManager();
            PackageInfo downloaded = pm.getPackageArchiveInfo(apk.getPath(), 0);
            // A null result means the file couldn't be parsed as an APK, and a different package
            // name is rejected too.
            if (downloaded == null
                    || !getContext().getPackageName().equals(downloaded.packageName)) {
                return "El archivo no es de esta app";
            }
            // The version code must match only when a public key is compiled in. With a manifest
            // of 42, an archive of 42 passes and an archive of 41 is rejected.
            if (!TextUtils.isEmpty(getContext().getString(R.string.update_public_key).trim())
                    && PackageInfoCompat.getLongVersionCode(downloaded) != code) {
                return "La versión del archivo no es la publicada";
            }
        } catch (Exception e) {
            // Any read or parse exception turns into a rejection rather than a crash.
            return "No se pudo comprobar la actualización";
        }
        return null;
    }

    private void installApk(File apk, PluginCall call) {
        String error = getDownloadError(apk);
        if (error != null) {
            // Un archivo que no es el publicado no se deja para instalarlo
            // después con un tap.
            Log.w(TAG, "No se instala la actualización: " + error);
            apk.delete();
            call.reject(error, "BAD_SIGNATURE");
            return;
        }
        PackageInstaller installer = getContext().getPackageManager().getPackageInstaller();
        PackageInstaller.Session session = null;
        // -1 means no session was created yet. kept becomes true once the installer owns the
        // session, which tells the catch block whether to clean up.
        int sessionId = -1;
        boolean kept = false;
        try {
            PackageInstaller.SessionParams params =
                    new PackageInstaller.SessionParams(
                            PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(getContext().getPackageName());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On API 31 and later this asks to update without a prompt. If the system still
                // needs confirmation, it answers with STATUS_PENDING_USER_ACTION.
                params.setRequireUserAction(
                        PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
            }
            sessionId = installer.createSession(params);
            session = installer.openSession(sessionId);
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                session.fsync(out);
            }
            Intent status = new Intent(ACTION_STATUS).setPackage(getContext().getPackageName());
            // The requestCode is the session id, so each session gets its own PendingIntent.
            // FLAG_MUTABLE lets the installer add its status extras on API 31 and later.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            PendingIntent onDone = PendingIntent.getBroadcast(getContext(), sessionId, status, flags);
            // Momento de la autoactualización; con commit() queda escrito antes
            // de entregar la sesión al instalador.
            getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putLong(PREF_SELF_AT, System.currentTimeMillis()).commit();
            session.commit(onDone.getIntentSender());
            // Ya en manos del instalador: desde aquí la sesión no se abandona.
            kept = true;
            session.close();
            call.resolve();
        } catch (Exception e) {
            // Cleanup happens only for a session that was never committed, and failures during
            // cleanup are ignored so the original error is reported.
            if (session != null && !kept) {
                try { session.close(); } catch (Exception ignored) {}
            }
            if (sessionId >= 0 && !kept) {
                try { installer.abandonSession(sessionId); } catch (Exception ignored) {}
            }
            call.reject(e.getMessage() != null ? e.getMessage() : "No se pudo instalar", e);
        }
    }

    private void handleStatus(Intent intent) {
        // A missing status extra is treated as a generic failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        JSObject event = new JSObject();
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // El sistema pide la confirmación del usuario con su propia pantalla.
            Intent confirm;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Uses the typed getParcelableExtra on API 34 and later. Older versions cast the
                // untyped extra after an instanceof check.
                confirm = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent.class);
            } else {
                Object extra = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                confirm = extra instanceof Intent ? (Intent) extra : null;
            }
            // If the extra is absent, the status event is sent with no fields.
            if (confirm != null) {
                // Needed because the activity is started from a non-Activity context.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    getContext().startActivity(confirm);
                    event.put("state", "confirm");
                } catch (android.content.ActivityNotFoundException e) {
                    event.put("state", "failed");
                    event.put("message", "Este dispositivo no deja instalar actualizaciones");
                }
            }
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            event.put("state", "installed");
        } else {
            event.put("state", "failed");
            // aborted: la instalación se canceló antes de terminar.
            event.put("aborted", status == PackageInstaller.STATUS_FAILURE_ABORTED);
            String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            event.put("message", message != null ? message : "");
        }
        notifyListeners("status", event);
    }

    private boolean canInstall() {
        // Below API 26 there is no per-app install permission, so this returns true without
        // checking any setting.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || getContext().getPackageManager().canRequestPackageInstalls();
    }

    private File apkFile() {
        // Lives in the cache directory, which is the same path used by download, install and
        // dropStaleApk.
        return new File(new File(getContext().getCacheDir(), "update"), "LandeTro.apk");
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // Each byte becomes two lowercase hex digits; for example, byte -1 becomes "ff", matching
        // the lowercase form of the expected hash.
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
