package app.landetro.player;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CrashReport: guarda en disco los cierres nativos, sin URLs, y los entrega
 * al JS con pending().
 */
@CapacitorPlugin(name = "CrashReport")
public class CrashReporter extends Plugin {
    /** Tope de informes guardados sin entregar. */
    private static final int MAX_FILES = 5;
    private static final String DIR = "crashes";

    private static final Pattern URL = Pattern.compile(
            "\\b[a-zA-Z][a-zA-Z0-9+.-]*://[^ '\"()<>]+");

    /** Guarda el informe del cierre y sigue con el handler anterior. */
    private static final class CrashHandler implements Thread.UncaughtExceptionHandler {
        private final Context context;
        private final Thread.UncaughtExceptionHandler defaultHandler;

        CrashHandler(Context context, Thread.UncaughtExceptionHandler defaultHandler) {
            this.context = context;
            this.defaultHandler = defaultHandler;
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            try {
                // Catching Throwable ensures the previous handler still runs even if saving fails.
                saveReport(context, t, e);
            } catch (Throwable ignored) {
                // el diagnóstico no puede impedir el cierre normal
            }
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(t, e);
            }
        }
    }

    /** Instala el handler de cierres nativos encadenado con el que ya haya. */
    public static void install(Context context) {
        // The application context is kept so the handler never holds on to an activity.
        Context app = context.getApplicationContext();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // No se instala dos veces sobre sí mismo.
        if (previous instanceof CrashHandler) return;
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(app, previous));
    }

    @PluginMethod
    public void pending(PluginCall call) {
        JSONArray reports = new JSArray();
        File dir = new File(getContext().getFilesDir(), DIR);
        File[] files = dir.listFiles();
        if (files != null) {
            // Names are the save time in milliseconds, so name order is save order.
            Arrays.sort(files);
            for (File file : files) {
                try {
                    // At most the first 16 KiB of each file are read.
                    byte[] buffer = new byte[(int) Math.min(file.length(), 16 * 1024)];
                    try (FileInputStream in = new FileInputStream(file)) {
                        int read = in.read(buffer);
                        if (read > 0) {
                            reports.put(new JSObject(new String(buffer, 0, read, StandardCharsets.UTF_8)));
                        }
                    }
                } catch (Exception e) {
                    // un informe ilegible no merece tumbar los demás
                }
                // Sea cual sea el resultado, fuera del disco.
                file.delete();
            }
        }
        JSObject ret = new JSObject();
        ret.put("reports", reports);
        call.resolve(ret);
    }

    /**
     * Provoca un cierre de prueba, solo en depuración, para comprobar el
     * guardado del informe y el borrado de URLs.
     */
    @PluginMethod
    public void testCrash(PluginCall call) {
        if ((getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            call.reject("Solo en depuración");
            return;
        }
        // The call is resolved before the crash is scheduled. The throw runs on the main looper,
        // outside this plugin call.
        call.resolve();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            throwTestCrash();
        }, 300);
    }

    private static void throwTestCrash() {
        throw new IllegalStateException("Cierre de prueba (CrashReport.testCrash) "
                + "http://example.com/live/u/p/1.ts");
    }

    /**
     * Un archivo por cierre; si ya hay bastantes sin enviar, gana el viejo y
     * el nuevo se pierde.
     */
    private static void saveReport(Context context, Thread thread, Throwable error)
            throws PackageManager.NameNotFoundException, IOException, JSONException {
        File dir = new File(context.getFilesDir(), DIR);
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        String[] existing = dir.list();
        // Counts every entry in the folder. With five or more, the new report is dropped.
        if (existing != null && existing.length >= MAX_FILES) return;

        JSONObject report = new JSONObject();
        report.put("kind", "native");
        // scrub() runs before cut(), so truncation never splits a URL into a fragment the pattern
        // would miss.
        report.put("message", cut(scrub(String.valueOf(error)), 500));
        report.put("stack", cut(scrub("Hilo " + thread.getName() + "\n"
                + Log.getStackTraceString(error)), 4000));
        // If the package lookup throws, no report is written; the handler swallows the exception.
        report.put("version", context
                .getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        report.put("at", System.currentTimeMillis());

        // sync: el proceso muere en cuanto este handler devuelve el control.
        try (FileOutputStream out = new FileOutputStream(new File(dir, System.currentTimeMillis() + ".json"))) {
            out.write(report.toString().getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        }
    }

    private static String cut(String value, int max) {
        return value.length() > max ? value.substring(0, max) : value;
    }

    /** Sustituye las URLs del texto por «<url>». */
    public static String scrub(String text) {
        return text == null ? "" : URL.matcher(text).replaceAll("<url>");
    }
}
