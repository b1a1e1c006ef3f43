/*
 * Robolectric tests that fake the Android ID and the Build maker and model, start the Bridge, and
 * check the WebView setup and the installed crash handler. They then call plugins by name the way
 * the web UI does and read the JSON envelope with its success, data and error fields.
 */
package app.landetro.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Job 1 (app start) and job 2 (device info), through the bridge as the web UI calls it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsTheBridgeWithEveryPluginReachable() throws Exception {
        // A fixed Android ID makes the returned device id predictable.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3");
        // ReflectionHelpers overwrites these final static fields; the model is expected back as
        // maker and model joined by a space, "Google Pixel 7".
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Google");
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "Pixel 7");
        Bridge app = Bridge.start();

        // The background colour is read through the shadow WebView.
        assertEquals(Color.parseColor("#0B0B10"),
                ((ShadowWebView) Shadow.extract(app.webView())).getBackgroundColor());
        assertEquals(100, app.webView().getSettings().getTextZoom());
        // startsWith also accepts nested or anonymous classes of CrashReporter, whose names
        // continue after a $.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName()
                .startsWith(CrashReporter.class.getName()));

        JSONObject device = app.call("DeviceInfo", "get", null);
        assertTrue(device.toString(), device.getBoolean("success"));
        assertEquals("a1b2c3", device.getJSONObject("data").getString("id"));
        assertEquals("Google Pixel 7", device.getJSONObject("data").getString("model"));

        assertTrue(app.call("AppUpdate", "info", null).getBoolean("success"));
        assertTrue(app.call("CrashReport", "pending", null).getBoolean("success"));
        assertTrue(app.call("FileFetch", "remove", new JSONObject().put("path", "/x")).getBoolean("success"));
        assertTrue(app.call("LiveUpdate", "info", null).getBoolean("success"));
        // Empty options with no url come back as an error whose message is checked word for word.
        JSONObject player = app.call("NativePlayer", "play", new JSONObject());
        assertEquals("Falta la URL del stream", player.getJSONObject("error").getString("message"));
    }

    /**
     * At font scale 1.3 an uncapped zoom would be 130, but the test expects 115. The model here
     * already starts with the maker, so it must come back without the maker added in front again.
     */
    @Test
    @Config(fontScale = 1.3f)
    public void capsTheTextZoomAndKeepsAModelThatNamesItsMaker() throws Exception {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "samsung");
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "samsung SM-A725F");
        Bridge app = Bridge.start();
        assertEquals(115, app.webView().getSettings().getTextZoom());
        assertEquals("samsung SM-A725F",
                app.call("DeviceInfo", "get", null).getJSONObject("data").getString("model"));
    }
}
