/*
 * Checks the uncaught-exception handler that MainActivity installs and the CrashReport plugin that
 * reads its reports. crash throws on a worker thread. The tests expect each report to have its
 * URLs masked, the previously installed handler to still be called, a capped list handed out once
 * by pending, and testCrash to work only in debuggable builds.
 */
package app.landetro.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 14: crash reports saved by the handler MainActivity installs, read through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    /**
     * join waits until the uncaught exception has gone through every handler. The short idle then
     * runs any work the handler posted to the main looper.
     */
    private static void crash(String message) throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        }, "worker");
        thread.start();
        thread.join();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
    }

    @Test
    public void savesCrashesWithoutUrlsAndHandsThemOnce() throws Exception {
        List<Throwable> previous = new ArrayList<>();
        // This handler is installed before MainActivity, so MainActivity's handler must pass each
        // exception on to it. All six crashes arrive here.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.add(e));
        Bridge app = Bridge.start();

        for (int i = 1; i <= 6; i++) crash("fallo " + i + " en http://panel.example/live/u/p/1.ts?x=1");
        assertEquals(6, previous.size());

        JSONArray reports = app.call("CrashReport", "pending", null)
                .getJSONObject("data").getJSONArray("reports");
        // Six crashes but five reports, numbered 1 to 5. The first five are kept and the sixth is
        // dropped.
        assertEquals(5, reports.length());
        for (int i = 0; i < 5; i++) {
            JSONObject report = reports.getJSONObject(i);
            assertEquals("java.lang.IllegalStateException: fallo " + (i + 1) + " en <url>",
                    report.getString("message"));
            assertTrue(report.getString("stack").startsWith("Hilo worker\n"));
            assertFalse(report.toString().contains("panel.example"));
        }
        // A second pending call returns nothing, so reports are cleared once they have been handed
        // out.
        assertEquals(0, app.call("CrashReport", "pending", null)
                .getJSONObject("data").getJSONArray("reports").length());
    }

    @Test
    public void testCrashOnlyInDebuggableBuilds() throws Exception {
        Bridge app = Bridge.start();
        JSONObject refused = app.call("CrashReport", "testCrash", null);
        assertEquals("Solo en depuración", refused.getJSONObject("error").getString("message"));

        app.activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(app.call("CrashReport", "testCrash", null).getBoolean("success"));
        // testCrash answers success first and throws later on the main looper. Idling the looper
        // surfaces the exception here.
        IllegalStateException thrown = assertThrows(IllegalStateException.class,
                () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)));
        assertTrue(thrown.getMessage().startsWith("Cierre de prueba"));
    }
}
