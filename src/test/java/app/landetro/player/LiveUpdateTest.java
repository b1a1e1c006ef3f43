/*
 * Exercises LiveUpdate web packages across restarts of MainActivity, with zips served by a local
 * HTTPS server. The tests expect download to unpack a signed package into files/web/<code> and
 * leave it pending, and the next start to serve it. ready confirms a package. A package that is
 * never confirmed is served for two starts and then reverted. Each restart returns the server base
 * path, "public" for the APK's built-in web or the package folder otherwise, so the tests read
 * which web is live from that value.
 */
package app.landetro.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 16 to 18: hot web updates through the bridge, across starts of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class LiveUpdateTest {
    private Web web;
    private Bridge app;

    @Before
    public void serve() throws Exception {
        // Every test gets a fresh HTTPS server and app. refusesBadPackages shows that a plain-http
        // address is refused.
        web = Web.https();
        app = Bridge.start();
    }

    @After
    public void stop() {
        web.close();
    }

    private static File folder(long code) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "web/" + code);
    }

    /** Publishes a web package: its zip on the server, and the signed LiveUpdate.download options. */
    private JSONObject publish(long code) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write(("<p>" + code + "</p>").getBytes(StandardCharsets.UTF_8));
        }
        web.on("/web-" + code + ".zip", 200, "application/zip", zip.toByteArray());
        String sha = Signer.sha256(zip.toByteArray());
        return new JSONObject().put("url", web.url("/web-" + code + ".zip")).put("code", code)
                .put("sha256", sha).put("nativeApi", 1)
                .put("signature", Signer.sign("landetro-web:1\n" + code + "\n" + sha + "\n1\n"));
    }

    /**
     * Asserts success and prints the whole answer if it fails. Returns data, or null for methods
     * that answer without any.
     */
    private JSONObject call(String method, JSONObject options) throws Exception {
        JSONObject answer = app.call("LiveUpdate", method, options);
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.has("data") ? answer.getJSONObject("data") : null;
    }

    private String error(JSONObject options) throws Exception {
        return app.call("LiveUpdate", "download", options).getJSONObject("error").getString("message");
    }

    /**
     * Tears the activity down fully, then starts a new one, as a relaunch of the app would.
     */
    private String restart() {
        app.controller.pause().stop().destroy();
        app = Bridge.start();
        return app.activity.getBridge().getServerBasePath();
    }

    @Test
    public void downloadsAndServesAPackageOnTheNextStart() throws Exception {
        // download switches nothing at once. The running code stays at the built-in 1, and 5 is
        // reported as pending.
        assertEquals(5, call("download", publish(5)).getLong("code"));
        assertTrue(new File(folder(5), "index.html").isFile());
        JSONObject info = call("info", null);
        assertEquals(1, info.getLong("builtin"));
        assertEquals(1, info.getLong("code"));
        assertEquals(5, info.getLong("pending"));

        assertEquals(folder(5).getPath(), restart());
        call("ready", null);
        info = call("info", null);
        assertEquals(5, info.getLong("code"));
        assertEquals(0, info.getLong("pending"));
    }

    @Test
    public void readyDuringADownloadKeepsTheNewPackage() throws Exception {
        call("download", publish(5));
        CountDownLatch release = new CountDownLatch(1);
        web.on("/slow", exchange -> {
            try {
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.getResponseHeaders().set("Location", "/web-6.zip");
            Web.send(exchange, 302, "text/plain", new byte[0]);
        });
        // /slow blocks until the latch opens, then redirects to /web-6.zip. ready is called while
        // 6 is still downloading.
        String six = app.post("LiveUpdate", "download", publish(6).put("url", web.url("/slow")));
        Bridge.until(() -> web.hits("/slow") == 1, 5000);
        call("ready", null); // the page reloads while 6 downloads
        release.countDown();
        assertEquals(6, app.await(six, 10_000).getJSONObject("data").getLong("code"));
        // ready's cleanup runs after the download: 5 is no longer pending and goes, 6 stays.
        Bridge.until(() -> !folder(5).exists(), 5000);
        assertEquals(folder(6).getPath(), restart());
    }

    @Test
    public void refusesBadPackages() throws Exception {
        // Each refusal below changes one option of an otherwise valid package. Together they cover
        // address, hash form, native version, version order and signature.
        assertEquals("Dirección no válida", error(publish(5).put("url", "http://127.0.0.1/x.zip")));
        assertEquals("Paquete no válido", error(publish(5).put("sha256", "xyz")));
        assertEquals("El paquete necesita una versión nativa más nueva", error(publish(5).put("nativeApi", 2)));
        assertEquals("No es más nuevo que el actual", error(publish(1)));
        assertEquals("Firma no válida", error(publish(5).put("code", 6)));
        JSONObject other = publish(5);
        // The route is replaced after signing, so the signature is valid but the downloaded bytes
        // do not match. No folder may remain after the failed download.
        web.on("/web-5.zip", 200, "application/zip", new byte[] {1});
        assertEquals("El paquete no coincide (sha256)", error(other));
        assertTrue(!folder(5).exists());
    }

    @Test
    public void applyNowServesThePendingPackageAtOnce() throws Exception {
        call("download", publish(5));
        // applyNow switches the served folder without a restart. It counts as the first trial
        // boot, so one more start still serves 5, and the start after that reverts to "public"
        // because 5 was never confirmed.
        call("applyNow", null);
        Bridge.until(() -> folder(5).getPath().equals(app.activity.getBridge().getServerBasePath()), 5000);
        assertEquals(5, call("info", null).getLong("code"));
        // applyNow was the first trial boot: this start is the second, the next one reverts.
        assertEquals(folder(5).getPath(), restart());
        assertEquals("public", restart());
    }

    @Test
    public void revertsAnUnconfirmedPackageToTheLastGoodOne() throws Exception {
        call("download", publish(5));
        restart();
        call("ready", null);
        call("download", publish(6));
        // Package 6 is never confirmed. Two starts serve it, and the third goes back to 5, the
        // last confirmed package.
        assertEquals(folder(6).getPath(), restart());
        assertEquals(folder(6).getPath(), restart());
        assertEquals(folder(5).getPath(), restart());

        JSONObject info = call("info", null);
        assertEquals(5, info.getLong("code"));
        // reverted names the discarded code on the first info only, and the next info shows 0. The
        // bad list keeps 6, and downloading it again is refused.
        assertEquals(6, info.getLong("reverted"));
        assertEquals("[\"6\"]", info.getJSONArray("bad").toString());
        assertEquals(0, call("info", null).getLong("reverted"));
        assertEquals("Paquete descartado antes", error(publish(6)));
    }

    @Test
    public void useBuiltinOnlyServesTheApksWebAgain() throws Exception {
        call("download", publish(5));
        assertEquals(folder(5).getPath(), restart());
        // After useBuiltinOnly, every later start serves "public" even though package 5 is on
        // disk. This is not a revert: info shows code 1 and reverted 0.
        LiveUpdatePlugin.useBuiltinOnly(app.activity);
        assertEquals("public", restart());
        assertEquals("public", restart());
        assertEquals("public", restart());
        JSONObject info = call("info", null);
        assertEquals(1, info.getLong("code"));
        assertEquals(0, info.getLong("reverted"));
    }
}
