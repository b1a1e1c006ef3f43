/*
 * Robolectric tests of the native player. Each test serves media from a Web server, posts
 * NativePlayer.play through the Bridge, takes the PlayerActivity that the call started, and drives
 * it with key events, clicks and main-looper time. To read the outcome, the activity's result is
 * handed back to the bridge and the test awaits the answer to the posted call, which carries
 * fields such as completed, index, durationMs, positionMs and error. The WAV files play on
 * Robolectric's clock, so the tests wait by polling with Bridge.until or by advancing time with
 * idleFor.
 */
package app.landetro.player.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import app.landetro.player.Bridge;
import app.landetro.player.R;
import app.landetro.player.Web;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 3 to 7: NativePlayer.play posted to the bridge, PlayerActivity playing, the result back. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private Web web;
    /**
     * JUnit makes a new instance for each test, so each test starts its own Bridge.
     */
    private final Bridge app = Bridge.start();
    private String call;
    private PlayerActivity screen;

    @After
    public void stop() {
        if (web != null) web.close();
    }

    private void play(JSONObject options) {
        // post returns the call's id at once, and the answer arrives later through await.
        call = app.post("NativePlayer", "play", options);
        screen = app.started(PlayerActivity.class).get();
    }

    private JSONObject result() throws Exception {
        // The result is handed to the bridge before the wait, and await allows up to 10 s; the
        // assertion message carries the whole answer.
        app.returnResult(screen);
        JSONObject answer = app.await(call, 10_000);
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("data");
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private Player player() {
        return ((PlayerView) view(R.id.player_view)).getPlayer();
    }

    private void key(int code) {
        // Both the down and the up event are sent, as a real remote press would send them.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private void untilPlaying() {
        Bridge.until(() -> player().isPlaying(), 10_000);
    }

    /**
     * A 1.5 s file played with no key presses ends on its own, so the reported position equals the
     * duration.
     */
    @Test
    public void playsOneVideoToTheEnd() throws Exception {
        web = Web.http().on("/a.wav", 200, "audio/wav", Web.wav(1500));
        play(new JSONObject().put("url", web.url("/a.wav")).put("title", "A"));
        JSONObject data = result();
        assertTrue(data.getBoolean("completed"));
        assertEquals(1500, data.getLong("durationMs"));
        assertEquals(1500, data.getLong("positionMs"));
    }

    /**
     * The arrow-key seeks are checked only after the controller is fully hidden. RIGHT moves at
     * least 10 s ahead and LEFT moves back below that mark. A final RIGHT leaves the position
     * between 10 s and the 60 s end when BACK closes the screen.
     */
    @Test
    public void keysToggleSeekAndBackReturnsThePosition() throws Exception {
        web = Web.http().on("/long.wav", 200, "audio/wav", Web.wav(60_000));
        play(new JSONObject().put("url", web.url("/long.wav")));
        untilPlaying();
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(player().getPlayWhenReady());
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(player().getPlayWhenReady());

        PlayerView controls = (PlayerView) view(R.id.player_view);
        controls.hideController();
        Bridge.until(() -> !controls.isControllerFullyVisible(), 5000);
        long before = player().getCurrentPosition();
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(player().getCurrentPosition() >= before + 10_000);
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(player().getCurrentPosition() < before + 10_000);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);

        key(KeyEvent.KEYCODE_BACK);
        JSONObject data = result();
        assertFalse(data.getBoolean("completed"));
        assertEquals(60_000, data.getLong("durationMs"));
        assertTrue(data.getLong("positionMs") >= 10_000 && data.getLong("positionMs") < 60_000);
    }

    /**
     * The up-next card shows the subtitle "T1 · E2" rather than the title. The second file is not
     * fetched until the 10 s countdown runs out; idling the main looper for 11 s passes it, and
     * the result then reports index 1.
     */
    @Test
    public void playsTheNextEpisodeAfterTheCountdown() throws Exception {
        web = Web.http().on("/e1.wav", 200, "audio/wav", Web.wav(500))
                .on("/e2.wav", 200, "audio/wav", Web.wav(500));
        JSONArray list = new JSONArray()
                .put(new JSONObject().put("url", web.url("/e1.wav")).put("title", "Ep 1"))
                .put(new JSONObject().put("url", web.url("/e2.wav")).put("title", "Ep 2").put("subtitle", "T1 · E2"));
        play(new JSONObject().put("url", web.url("/e1.wav")).put("title", "Ep 1").put("playlist", list).put("index", 0));
        Bridge.until(() -> view(R.id.up_next_view).getVisibility() == View.VISIBLE, 10_000);
        assertEquals("T1 · E2", text(R.id.up_next_title));
        assertEquals("Empieza en 10 s", text(R.id.up_next_countdown));
        assertEquals(0, web.hits("/e2.wav"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        JSONObject data = result();
        assertTrue(web.hits("/e2.wav") > 0);
        assertEquals(1, data.getInt("index"));
        assertTrue(data.getBoolean("completed"));
    }

    /**
     * DOWN steps from channel 1 to channel 2. Three CHANNEL_UP presses from 2 go to 3, then 4,
     * then wrap to 1. Only the channel landed on is loaded again: /c1.wav passes one hit, while
     * /c4.wav, passed on the way, gets none. Live results report position 0.
     */
    @Test
    public void zapsLiveChannels() throws Exception {
        web = Web.http();
        JSONArray list = new JSONArray();
        for (int i = 1; i <= 4; i++) {
            web.on("/c" + i + ".wav", 200, "audio/wav", Web.wav(60_000));
            list.put(new JSONObject().put("url", web.url("/c" + i + ".wav")).put("title", "Canal " + i));
        }
        play(new JSONObject().put("url", web.url("/c1.wav")).put("title", "Canal 1")
                .put("live", true).put("playlist", list).put("index", 0));
        untilPlaying();
        assertEquals(View.VISIBLE, view(R.id.live_badge).getVisibility());
        assertEquals("1 / 4", text(R.id.position));

        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("2 / 4", text(R.id.position));
        assertEquals("Canal 2", text(R.id.title));
        Bridge.until(() -> web.hits("/c2.wav") > 0, 10_000);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals("1 / 4", text(R.id.position));
        Bridge.until(() -> web.hits("/c1.wav") > 1, 10_000);
        assertEquals(0, web.hits("/c4.wav"));

        key(KeyEvent.KEYCODE_BACK);
        JSONObject data = result();
        assertEquals(0, data.getInt("index"));
        assertEquals(0, data.getLong("positionMs"));
    }

    /**
     * No routes are set, so both channels answer 404. The status line shows one reconnect attempt
     * and the same URL is requested again. Only after that does the error view appear, with its
     * hint visible.
     */
    @Test
    public void retriesALiveChannelBeforeShowingTheError() throws Exception {
        web = Web.http();
        JSONArray list = new JSONArray().put(new JSONObject().put("url", web.url("/down.ts")))
                .put(new JSONObject().put("url", web.url("/other.ts")));
        play(new JSONObject().put("url", web.url("/down.ts")).put("live", true).put("playlist", list));
        Bridge.until(() -> "Reconectando… (1/1)".equals(text(R.id.status_text)), 10_000);
        int hits = web.hits("/down.ts");
        Bridge.until(() -> view(R.id.error_view).getVisibility() == View.VISIBLE, 10_000);
        assertTrue(web.hits("/down.ts") > hits);
        assertEquals(View.VISIBLE, view(R.id.error_hint).getVisibility());
    }

    /**
     * The displayed error joins a readable cause with the player's error code name. Retry requests
     * the URL again and ends in the same error, and BACK returns that text as the result's error
     * string.
     */
    @Test
    public void showsHttpErrorsAndRetries() throws Exception {
        web = Web.http();
        play(new JSONObject().put("url", web.url("/missing.mp4")));
        Bridge.until(() -> view(R.id.error_view).getVisibility() == View.VISIBLE, 10_000);
        String shown = text(R.id.error_detail);
        assertEquals("Error del servidor (HTTP 404) · ERROR_CODE_IO_BAD_HTTP_STATUS", shown);
        int hits = web.hits("/missing.mp4");
        view(R.id.retry_button).performClick();
        Bridge.until(() -> web.hits("/missing.mp4") > hits
                && view(R.id.error_view).getVisibility() == View.VISIBLE, 10_000);
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(shown, result().getString("error"));
    }

    /**
     * Only the .m3u8 path is served, so the .ts request gets a 404. Playback then reaches READY
     * from the HLS playlist, whose segment names resolve beside it. Each 90-frame segment lasts
     * about 2.1 s at 1024 samples per frame, close to the 2.0 s EXTINF.
     */
    @Test
    public void fallsBackFromXtreamTsToHls() throws Exception {
        web = Web.http().on("/live/u/p/7.m3u8", 200, "application/vnd.apple.mpegurl",
                ("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n"
                        + "#EXTINF:2.0,\ns0.aac\n#EXTINF:2.0,\ns1.aac\n#EXTINF:2.0,\ns2.aac\n")
                        .getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < 3; i++) web.on("/live/u/p/s" + i + ".aac", 200, "audio/aac", adts(90));
        play(new JSONObject().put("url", web.url("/live/u/p/7.ts")).put("live", true));
        Bridge.until(() -> player().getPlaybackState() == Player.STATE_READY, 10_000);
        assertTrue(web.hits("/live/u/p/7.ts") > 0);
        assertTrue(web.hits("/live/u/p/s0.aac") + web.hits("/live/u/p/s1.aac") > 0);
        assertEquals(View.GONE, view(R.id.error_view).getVisibility());
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(result().has("error"));
    }

    /**
     * The movie URL answers 403 with no body. The expected message's count of 2 matches the
     * /player_api.php answer, where 2 of 2 connections are in use, and the same message is
     * returned as the result's error.
     */
    @Test
    public void asksThePanelAfterAnAccountRejection() throws Exception {
        web = Web.http().on("/movie/u/p/5.mp4", 403, "text/plain", new byte[0])
                .on("/player_api.php", 200, "application/json",
                        "{\"user_info\":{\"max_connections\":\"2\",\"active_cons\":\"2\"}}".getBytes());
        play(new JSONObject().put("url", web.url("/movie/u/p/5.mp4")));
        String message = "La cuenta ya usa sus 2 conexiones permitidas";
        Bridge.until(() -> message.equals(text(R.id.error_detail)), 10_000);
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(message, result().getString("error"));
    }

    /** ADTS (AAC LC, 44.1 kHz, mono) frames of silence. */
    private static byte[] adts(int frames) {
        byte[] payload = {0x21, 0x10, 0x04, 0x60, (byte) 0x8c, 0x1c};
        // Each frame is a 7-byte header plus the 6-byte payload, so length is 13.
        int length = 7 + payload.length;
        byte[] out = new byte[frames * length];
        for (int i = 0; i < frames; i++) {
            // The 13-bit frame length is spread over bytes 3 to 5: for 13, byte 3 stays 0x40, byte
            // 4 is 13>>3 = 1, and byte 5 is (5<<5)|0x1F = 0xBF.
            byte[] header = {(byte) 0xFF, (byte) 0xF1, 0x50, (byte) (0x40 | (length >> 11)),
                    (byte) (length >> 3), (byte) (((length & 7) << 5) | 0x1F), (byte) 0xFC};
            System.arraycopy(header, 0, out, i * length, 7);
            System.arraycopy(payload, 0, out, i * length + 7, payload.length);
        }
        return out;
    }
}
