/*
 * Drives the AppUpdate plugin end to end through the Bridge helper: info and signature checks,
 * downloads, hand-off to the package installer, and the broadcast sent when the app's own package
 * is replaced. Each test starts MainActivity fresh. Signed options come from manifest, whose
 * signed text follows the same newline-separated layout that UpdateSignature.verifyApk builds, so
 * a change on either side fails these tests. The APK bytes are the update.apk test resource, and
 * the plugin is expected to store its copy at cache/update/LandeTro.apk. installerSays feeds
 * installer results back and needs a session that install has already committed.
 */
package app.landetro.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 8 to 13: the AppUpdate plugin through the bridge, and UpdatedReceiver. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The single place the plugin is expected to keep a downloaded APK. The tests check that it
     * exists, that it is gone, or that it holds exactly the served bytes.
     */
    private final File apk = new File(context.getCacheDir(), "update/LandeTro.apk");

    private static byte[] update() throws Exception {
        try (InputStream in = AppUpdateTest.class.getResourceAsStream("/update.apk")) {
            return in.readAllBytes();
        }
    }

    /** AppUpdate.download options for a manifest of version 2 signed by the publisher. */
    private static JSONObject manifest(String url, String sha256) throws Exception {
        // The signature covers "landetro-app:1", versionCode 2, the hash and minVersionCode 1,
        // each followed by a newline. Changing any of those options afterwards, as infoAndVerify
        // does with versionCode 3, leaves a valid-looking signature over different text, so the
        // check must fail.
        return new JSONObject().put("url", url).put("sha256", sha256).put("versionCode", 2)
                .put("minVersionCode", 1)
                .put("signature", Signer.sign("landetro-app:1\n2\n" + sha256 + "\n1\n"));
    }

    /**
     * Reads error.message from a failed answer. On a successful answer getJSONObject throws, so
     * the test fails instead of passing silently.
     */
    private static String error(JSONObject answer) throws Exception {
        return answer.getJSONObject("error").getString("message");
    }

    /**
     * The plain-http loopback URL of the test server is refused until FLAG_DEBUGGABLE is set, as
     * downloadChecksTheManifestAndTheFile shows. Every test that must reach the download therefore
     * starts through here.
     */
    private Bridge startDebuggable() {
        Bridge app = Bridge.start();
        app.activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        return app;
    }

    @Test
    public void infoAndVerify() throws Exception {
        Bridge app = Bridge.start();
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(false);
        JSONObject info = app.call("AppUpdate", "info", null).getJSONObject("data");
        assertEquals(1, info.getLong("versionCode"));
        assertEquals("1.0", info.getString("versionName"));
        assertFalse(info.getBoolean("canInstall"));
        assertTrue(info.getBoolean("signed"));

        String sha = Signer.sha256(update());
        JSONObject signed = manifest("", sha);
        assertTrue(app.call("AppUpdate", "verify", signed).getJSONObject("data").getBoolean("ok"));
        // put replaces sha256 in the same object. Only the hash now differs from the manifest
        // accepted just above, and the signature no longer matches.
        assertFalse(app.call("AppUpdate", "verify", signed.put("sha256", Signer.sha256(new byte[1])))
                .getJSONObject("data").getBoolean("ok"));
        assertFalse(app.call("AppUpdate", "verify", manifest("", sha).put("versionCode", 3))
                .getJSONObject("data").getBoolean("ok"));
    }

    @Test
    public void downloadChecksTheManifestAndTheFile() throws Exception {
        byte[] bytes = update();
        String sha = Signer.sha256(bytes);
        try (Web web = Web.http().on("/app.apk", 200, "application/octet-stream", bytes)) {
            Bridge app = Bridge.start();
            // The same URL is tried here before the debuggable flag is set. The refusal comes from
            // the address alone, before any manifest check.
            assertEquals("Dirección no válida", error(app.call("AppUpdate", "download", manifest(web.url("/app.apk"), sha))));
            app.activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
            // "abc" is correctly signed here, because manifest signs whatever hash it is given.
            // The refusal must therefore come from the hash's form, not from the signature.
            assertEquals("Falta la huella del APK", error(app.call("AppUpdate", "download", manifest(web.url("/app.apk"), "abc"))));
            JSONObject unsigned = app.call("AppUpdate", "download", manifest(web.url("/app.apk"), sha).put("signature", ""));
            assertEquals("BAD_SIGNATURE", unsigned.getJSONObject("error").getString("code"));

            // This hash is validly signed but does not match the served bytes, so the mismatch can
            // only be found after the file is fetched. Afterwards no APK may remain. The update
            // folder must still exist, since list() on a missing folder returns null and the
            // length check would throw.
            String other = Signer.sha256(new byte[1]);
            assertEquals("El archivo descargado no coincide con el publicado",
                    error(app.call("AppUpdate", "download", manifest(web.url("/app.apk"), other))));
            assertFalse(apk.exists());
            assertEquals(0, apk.getParentFile().list().length);

            // The listener is registered before the download so every progress event is recorded.
            // The last event must report loaded equal to total equal to the file size.
            String progress = app.listen("AppUpdate", "progress");
            JSONObject done = app.call("AppUpdate", "download", manifest(web.url("/app.apk"), sha));
            assertEquals(bytes.length, done.getJSONObject("data").getLong("size"));
            JSONObject last = app.answers(progress).get(app.answers(progress).size() - 1).getJSONObject("data");
            assertEquals(bytes.length, last.getLong("loaded"));
            assertEquals(bytes.length, last.getLong("total"));
            assertArrayEquals(bytes, Files.readAllBytes(apk.toPath()));
        }
    }

    @Test
    public void installHandsTheApkToThePackageInstaller() throws Exception {
        byte[] bytes = update();
        try (Web web = Web.http().on("/app.apk", 200, "application/octet-stream", bytes)) {
            Bridge app = startDebuggable();
            assertTrue(app.call("AppUpdate", "download", manifest(web.url("/app.apk"), Signer.sha256(bytes))).getBoolean("success"));
            // With install permission denied, install answers NO_PERMISSION before any session is
            // created. The session count below is 1 only because this attempt created none.
            shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(false);
            JSONObject denied = app.call("AppUpdate", "install", null);
            assertEquals("NO_PERMISSION", denied.getJSONObject("error").getString("code"));

            shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
            assertTrue(app.call("AppUpdate", "install", null).getBoolean("success"));
            String status = app.listen("AppUpdate", "status");
            PackageInstaller installer = context.getPackageManager().getPackageInstaller();
            assertEquals(1, installer.getAllSessions().size());
            assertEquals("app.landetro.player", installer.getAllSessions().get(0).getAppPackageName());

            // The confirmation intent travels in EXTRA_INTENT of a STATUS_PENDING_USER_ACTION
            // result. The plugin is expected to start that intent and emit a "confirm" state.
            Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
            installerSays(new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                    .putExtra(Intent.EXTRA_INTENT, confirm));
            installerSays(new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
            installerSays(new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED)
                    .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "cancelada"));
            // Only the last three status events are checked, in the order the three results were
            // sent: confirm, installed, and failed with aborted true and the installer's message.
            java.util.List<JSONObject> events = app.answers(status);
            int n = events.size();
            assertTrue(n >= 3);
            assertEquals("confirm", events.get(n - 3).getJSONObject("data").getString("state"));
            assertEquals(confirm.getAction(), shadowOf(context).getNextStartedActivity().getAction());
            assertEquals("installed", events.get(n - 2).getJSONObject("data").getString("state"));
            JSONObject failed = events.get(n - 1).getJSONObject("data");
            assertEquals("failed", failed.getString("state"));
            assertTrue(failed.getBoolean("aborted"));
            assertEquals("cancelada", failed.getString("message"));

            // Appending one byte changes the file's hash. install checks the stored file again,
            // answers BAD_SIGNATURE and deletes it.
            Files.write(apk.toPath(), new byte[] {1}, java.nio.file.StandardOpenOption.APPEND);
            JSONObject tampered = app.call("AppUpdate", "install", null);
            assertEquals("BAD_SIGNATURE", tampered.getJSONObject("error").getString("code"));
            assertFalse(apk.exists());
        }
    }

    /** The installer answers through the status IntentSender the session was committed with. */
    private void installerSays(Intent fillIn) throws Exception {
        // Reads the private "sessions" map of the shadow installer and each session's
        // "statusReceiver" field by reflection. It always takes the first session, so it relies on
        // there being exactly one. Idling the main looper lets the plugin handle the result before
        // the caller asserts.
        Object installer = Shadow.extract(context.getPackageManager().getPackageInstaller());
        Map<Integer, PackageInstaller.Session> sessions = ReflectionHelpers.getField(installer, "sessions");
        android.content.IntentSender sender = ReflectionHelpers.getField(
                Shadow.extract(sessions.values().iterator().next()), "statusReceiver");
        sender.sendIntent(context, 0, fillIn, null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dropsAStaleApkAndOpensInstallSettings() throws Exception {
        apk.getParentFile().mkdirs();
        // An APK left over from an earlier run is removed some time after start, not during setup.
        // Hence the wait of up to 5 s.
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        Bridge app = Bridge.start();
        Bridge.until(() -> !apk.exists(), 5000);

        assertTrue(app.call("AppUpdate", "openInstallSettings", null).getBoolean("success"));
        Intent settings = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:app.landetro.player", settings.getDataString());
    }

    @Test
    public void updatedReceiverDeletesTheApkAndReopensByItsRule() throws Exception {
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), update());
        Intent replaced = new Intent(Intent.ACTION_MY_PACKAGE_REPLACED);

        // The first broadcast, with the APK present, deletes it and starts MainActivity again. The
        // second, with no APK and no stored timestamp, starts nothing.
        context.sendBroadcast(replaced);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(apk.exists());
        assertEquals(MainActivity.class.getName(),
                shadowOf(context).getNextStartedActivity().getComponent().getClassName());

        context.sendBroadcast(replaced);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(context).getNextStartedActivity());

        // commit writes synchronously, so the receiver sees PREF_SELF_AT set to now. With that
        // value alone, and no APK, it starts MainActivity again.
        context.getSharedPreferences(AppUpdatePlugin.PREFS, Context.MODE_PRIVATE).edit()
                .putLong(AppUpdatePlugin.PREF_SELF_AT, System.currentTimeMillis()).commit();
        context.sendBroadcast(replaced);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(),
                shadowOf(context).getNextStartedActivity().getComponent().getClassName());
    }
}
