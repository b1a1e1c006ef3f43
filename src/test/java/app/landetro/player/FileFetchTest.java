/*
 * Exercises FileFetch.get, cancel and remove against local HTTP and HTTPS test servers. get saves
 * each response body to a file in cache/fetch and answers with status, content type, size and
 * path. It follows redirects, decodes gzip bodies and keeps error bodies, but refuses non-HTTP
 * addresses and redirects from HTTPS to plain HTTP. cancel, given the id passed to get, makes the
 * pending get fail with ABORTED and leave no file. remove only deletes files inside the fetch
 * folder, and leftovers there are cleared when the app starts.
 */
package app.landetro.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 15: FileFetch.get / cancel / remove through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class FileFetchTest {

    private static JSONObject url(String url) throws Exception {
        return new JSONObject().put("url", url);
    }

    /**
     * Reads the file named by an answer's path as UTF-8, so the tests check what was actually
     * written to disk rather than any reported value.
     */
    private static String body(JSONObject data) throws Exception {
        return new String(Files.readAllBytes(new File(data.getString("path")).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void getsRedirectsGzipAndErrorBodies() throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
            gzip.write("comprimido".getBytes(StandardCharsets.UTF_8));
        }
        try (Web web = Web.http()) {
            web.on("/a.json", 200, "application/json", "{\"a\":1}".getBytes())
                    .on("/moved", exchange -> {
                        // The relative Location "a.json" resolves against /moved to /a.json. The
                        // answer carries the final response: status 200, its content type, and
                        // size 7, the byte length of {"a":1}.
                        exchange.getResponseHeaders().set("Location", "a.json");
                        Web.send(exchange, 302, "text/plain", new byte[0]);
                    })
                    .on("/gz", exchange -> {
                        // The body is sent gzip-compressed with Content-Encoding set. The saved
                        // file must hold the decoded text, not the compressed bytes.
                        exchange.getResponseHeaders().set("Content-Encoding", "gzip");
                        Web.send(exchange, 200, "text/plain", zipped.toByteArray());
                    })
                    .on("/gone", 410, "text/plain", "ya no".getBytes());
            Bridge app = Bridge.start();

            JSONObject got = app.call("FileFetch", "get", url(web.url("/moved"))).getJSONObject("data");
            assertEquals(200, got.getInt("status"));
            assertEquals("application/json", got.getString("contentType"));
            assertEquals(7, got.getLong("size"));
            assertEquals("{\"a\":1}", body(got));
            File fetchDir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "fetch");
            assertEquals(fetchDir, new File(got.getString("path")).getParentFile());

            assertEquals("comprimido", body(app.call("FileFetch", "get", url(web.url("/gz"))).getJSONObject("data")));
            // A 410 still answers success. Its body is saved like any other, and its status is
            // reported.
            JSONObject gone = app.call("FileFetch", "get", url(web.url("/gone"))).getJSONObject("data");
            assertEquals(410, gone.getInt("status"));
            assertEquals("ya no", body(gone));
        }
    }

    @Test
    public void refusesNonHttpAndHttpsToHttpRedirects() throws Exception {
        try (Web plain = Web.http(); Web secure = Web.https()) {
            plain.on("/a", 200, "text/plain", "a".getBytes());
            secure.on("/down", exchange -> {
                exchange.getResponseHeaders().set("Location", plain.url("/a"));
                Web.send(exchange, 301, "text/plain", new byte[0]);
            });
            Bridge app = Bridge.start();
            assertEquals("Dirección no válida", app.call("FileFetch", "get", url("file:///etc/passwd"))
                    .getJSONObject("error").getString("message"));
            // The redirect from the HTTPS server to the plain server is refused with code NETWORK.
            // A hit count of 0 shows the plain server was never contacted.
            JSONObject error = app.call("FileFetch", "get", url(secure.url("/down"))).getJSONObject("error");
            assertEquals("El servidor redirige a una dirección sin cifrar", error.getString("message"));
            assertEquals("NETWORK", error.getString("code"));
            assertEquals(0, plain.hits("/a"));
        }
    }

    @Test
    public void cancelEndsARunningDownload() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        try (Web web = Web.http()) {
            web.on("/slow", exchange -> {
                try {
                    release.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                    // fin de la prueba
                }
                Web.send(exchange, 200, "text/plain", "tarde".getBytes());
            });
            Bridge app = Bridge.start();
            // post returns without waiting, so the get stays pending. "d1" is the id that cancel
            // refers to. Waiting for the hit ensures the cancel lands while the server handler is
            // blocked on the latch.
            String get = app.post("FileFetch", "get", url(web.url("/slow")).put("id", "d1"));
            Bridge.until(() -> web.hits("/slow") > 0, 10_000);
            assertTrue(app.call("FileFetch", "cancel", new JSONObject().put("id", "d1")).getBoolean("success"));
            // The blocked get answers ABORTED, and its partial body must not remain in the fetch
            // folder.
            JSONObject error = app.await(get, 10_000).getJSONObject("error");
            assertEquals("ABORTED", error.getString("code"));
            File fetchDir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "fetch");
            assertEquals(0, fetchDir.list().length);
            release.countDown();
        } finally {
            // Releasing the latch in finally as well frees the server thread even when an
            // assertion fails first. countDown on an open latch does nothing.
            release.countDown();
        }
    }

    @Test
    public void removeDeletesOnlyServedFilesAndLoadClearsLeftovers() throws Exception {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        File fetchDir = new File(cache, "fetch");
        // mkdirs must create the folder here, so it may not exist before the app starts. The
        // old.body file inside it stands in for a previous run.
        assertTrue(fetchDir.mkdirs());
        File leftover = new File(fetchDir, "old.body");
        Files.write(leftover.toPath(), new byte[] {1});
        File outside = new File(cache, "keep.txt");
        Files.write(outside.toPath(), new byte[] {1});
        try (Web web = Web.http().on("/a", 200, "text/plain", "a".getBytes())) {
            Bridge app = Bridge.start();
            assertFalse(leftover.exists());

            File served = new File(app.call("FileFetch", "get", url(web.url("/a")))
                    .getJSONObject("data").getString("path"));
            assertTrue(served.exists());
            // A path outside the fetch folder still answers success, but the file is left in
            // place.
            assertTrue(app.call("FileFetch", "remove", new JSONObject().put("path", outside.getPath()))
                    .getBoolean("success"));
            assertTrue(outside.exists());
            app.call("FileFetch", "remove", new JSONObject().put("path", served.getPath()));
            assertFalse(served.exists());
        }
    }
}
