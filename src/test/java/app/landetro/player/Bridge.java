package app.landetro.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test helper: starts MainActivity as Android does and talks to its Capacitor bridge the way the
 * web UI's JS does, posting messages to the {@code androidBridge} interface and reading the
 * {@code window.Capacitor.fromNative(...)} scripts the bridge sends back to the WebView.
 */
public final class Bridge {
    private static final AtomicInteger ids = new AtomicInteger();

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private Intent request;

    private Bridge(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Starts MainActivity (the device's WebView is host state: a current one is set first). */
    public static Bridge start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Scripts.all.clear();
        return new Bridge(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /** {@code Capacitor.Plugins.<plugin>.<method>(options)}: posts the call, returns its callback id. */
    public String post(String plugin, String method, JSONObject options) {
        String id = String.valueOf(ids.incrementAndGet());
        try {
            JSONObject message = new JSONObject().put("callbackId", id).put("pluginId", plugin)
                    .put("methodName", method).put("options", options == null ? new JSONObject() : options);
            MessageHandler handler = (MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge");
            handler.postMessage(message.toString());
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
        return id;
    }

    /** Posts a call and waits for its answer: {@code {success, data}} or {@code {success, error}}. */
    public JSONObject call(String plugin, String method, JSONObject options) {
        return await(post(plugin, method, options), 10_000);
    }

    /** {@code addListener(event)}: the returned id receives every event as an answer. */
    public String listen(String plugin, String event) throws Exception {
        String id = post(plugin, "addListener", new JSONObject().put("eventName", event));
        call(plugin, "checkPermissions", null); // the plugin's calls run in order: it is registered
        return id;
    }

    /** Waits for the first answer to a callback id. */
    public JSONObject await(String id, long timeoutMs) {
        until(() -> !answers(id).isEmpty(), timeoutMs);
        return answers(id).get(0);
    }

    /**
     * Runs the main looper, its clock moving with the real one, until the condition holds.
     */
    public static void until(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The activity a plugin started for a result, created by Android with its intent. */
    public <T extends Activity> ActivityController<T> started(Class<T> type) {
        until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 10_000);
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        if (next == null || !type.getName().equals(next.intent.getComponent().getClassName())) {
            throw new AssertionError("not started: " + type.getName());
        }
        request = next.intent;
        return Robolectric.buildActivity(type, next.intent).setup();
    }

    /** Android hands the result of a finished activity back to MainActivity. */
    public void returnResult(Activity finished) {
        until(finished::isFinishing, 10_000);
        shadowOf(activity).receiveResult(request, shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    /** Every answer the WebView has got so far for a callback id, in order. */
    public List<JSONObject> answers(String id) {
        List<JSONObject> out = new ArrayList<>();
        for (String script : Scripts.all) {
            String prefix = "window.Capacitor.fromNative(";
            if (!script.startsWith(prefix)) continue;
            try {
                JSONObject data = new JSONObject(script.substring(prefix.length(), script.length() - 1));
                if (id.equals(data.optString("callbackId"))) out.add(data);
            } catch (org.json.JSONException e) {
                throw new AssertionError(e);
            }
        }
        return out;
    }

    public WebView webView() {
        return activity.getBridge().getWebView();
    }

    /** Records every script the app evaluates in its WebView. */
    @Implements(WebView.class)
    public static class Scripts extends ShadowWebView {
        static final List<String> all = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            all.add(script);
            super.evaluateJavascript(script, callback);
        }
    }
}
