package app.landetro.player.player;

import android.content.Intent;
import android.os.SystemClock;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Abre PlayerActivity (reproductor a pantalla completa en su propia
 * Activity) con la URL recibida y resuelve la promesa con la posición
 * final al cerrarla.
 */
@CapacitorPlugin(name = "NativePlayer")
public class NativePlayerPlugin extends Plugin {

    private static final long PREWARM_DELAY_MS = 3000L;

    // Clases de Media3 y del reproductor que se cargan e inicializan de
    // antemano en segundo plano.
    private static final String[] PREWARM_CLASSES = {
        "androidx.media3.exoplayer.ExoPlayerImpl",
        "androidx.media3.exoplayer.ExoPlayerImplInternal",
        "androidx.media3.exoplayer.DefaultRenderersFactory",
        "androidx.media3.exoplayer.DefaultLoadControl",
        "androidx.media3.exoplayer.trackselection.DefaultTrackSelector",
        "androidx.media3.exoplayer.video.MediaCodecVideoRenderer",
        "androidx.media3.exoplayer.audio.MediaCodecAudioRenderer",
        "androidx.media3.exoplayer.audio.DefaultAudioSink",
        "androidx.media3.common.audio.AudioFocusManager",
        "androidx.media3.exoplayer.hls.HlsMediaSource",
        "androidx.media3.exoplayer.hls.playlist.HlsPlaylistParser",
        "androidx.media3.exoplayer.source.ProgressiveMediaSource",
        "androidx.media3.extractor.DefaultExtractorsFactory",
        "androidx.media3.extractor.ts.TsExtractor",
        "androidx.media3.datasource.DefaultHttpDataSource",
        "androidx.media3.ui.PlayerView",
        "androidx.media3.ui.PlayerControlView",
        "androidx.media3.ui.DefaultTimeBar",
        "app.landetro.player.player.PlayerActivity",
    };

    /**
     * Precalienta los tipos del reproductor en un hilo daemon de baja
     * prioridad tras un breve margen.
     */
    @Override
    public void load() {
        // The class-loading cost is paid here in the background instead of on the first play().
        Thread t = new Thread(() -> {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            SystemClock.sleep(PREWARM_DELAY_MS);
            // Se pasa el ClassLoader de la app de forma explícita a
            // Class.forName.
            ClassLoader cl = NativePlayerPlugin.class.getClassLoader();
            for (String name : PREWARM_CLASSES) {
                try {
                    // initialize=true: también fuerza inicialización
                    // estática, no solo la carga.
                    Class.forName(name, true, cl);
                } catch (Throwable ignored) {
                    // Clase no disponible; el precalentado de las demás
                    // sigue igual.
                }
            }
        }, "platea-player-prewarm");
        // As a daemon, the thread never keeps the process alive.
        t.setDaemon(true);
        t.start();
    }

    @PluginMethod
    public void play(PluginCall call) {
        String url = call.getString("url");
        // A missing or empty URL settles the promise here without opening the Activity.
        if (url == null || url.isEmpty()) {
            call.reject("Falta la URL del stream");
            return;
        }

        Intent intent = new Intent(getContext(), PlayerActivity.class);
        // Instante de la llamada, justo antes de lanzar la Activity.
        intent.putExtra("platea.calledAt", SystemClock.elapsedRealtime());
        intent.putExtra("platea.url", url);
        intent.putExtra("platea.title", call.getString("title", ""));
        intent.putExtra("platea.subtitle", call.getString("subtitle"));
        intent.putExtra("platea.type", call.getString("type"));
        // getBoolean may return null; this keeps the extra a primitive false.
        intent.putExtra("platea.live", Boolean.TRUE.equals(call.getBoolean("live", false)));
        intent.putExtra("platea.startPositionMs", readLong(call, "startPositionMs", 0L));
        intent.putExtra("platea.userAgent", call.getString("userAgent"));
        intent.putExtra("platea.lang", call.getString("lang"));
        intent.putExtra("platea.audioLang", call.getString("audioLang"));
        intent.putExtra("platea.textLang", call.getString("textLang"));

        // Lista opcional; se omiten las entradas sin URL.
        JSArray playlist = call.getArray("playlist", null);
        // The four lists stay parallel: every accepted entry adds one element to each, so position
        // i describes the same item in all of them.
        if (playlist != null && playlist.length() > 0) {
            ArrayList<String> urls = new ArrayList<>();
            ArrayList<String> titles = new ArrayList<>();
            ArrayList<String> subtitles = new ArrayList<>();
            ArrayList<String> types = new ArrayList<>();
            for (int i = 0; i < playlist.length(); i++) {
                JSONObject item = playlist.optJSONObject(i);
                if (item == null || item.optString("url", "").isEmpty()) {
                    continue;
                }
                urls.add(item.optString("url"));
                titles.add(item.optString("title", ""));
                // Absent and JSON null both arrive as null, not as a string.
                subtitles.add(item.has("subtitle") && !item.isNull("subtitle")
                        ? item.optString("subtitle") : null);
                types.add(item.has("type") && !item.isNull("type")
                        ? item.optString("type") : null);
            }
            // If every entry was skipped, no playlist extras and no index are sent.
            if (!urls.isEmpty()) {
                // The index counts entries in the filtered list, not the JS array, so skipped
                // entries shift it. It is clamped to the valid range: with 3 URLs, 7 becomes 2 and
                // -1 becomes 0.
                int index = (int) readLong(call, "index", 0L);
                intent.putStringArrayListExtra("platea.playlist.urls", urls);
                intent.putStringArrayListExtra("platea.playlist.titles", titles);
                intent.putStringArrayListExtra("platea.playlist.subtitles", subtitles);
                intent.putStringArrayListExtra("platea.playlist.types", types);
                intent.putExtra("platea.index", Math.max(0, Math.min(index, urls.size() - 1)));
            }
        }

        // The callback name must match the @ActivityCallback method below.
        startActivityForResult(call, intent, "onPlayerClosed");
    }

    /** La promesa de play() se resuelve aquí al cerrarse el reproductor. */
    @ActivityCallback
    private void onPlayerClosed(PluginCall call, ActivityResult result) {
        // If there is no saved call, there is no promise to resolve.
        if (call == null) {
            return;
        }
        Intent data = result.getData();
        JSObject out = new JSObject();
        // With no result Intent, positions are 0 and completed is false.
        out.put("positionMs", data != null ? data.getLongExtra("positionMs", 0L) : 0L);
        out.put("durationMs", data != null ? data.getLongExtra("durationMs", 0L) : 0L);
        out.put("completed", data != null && data.getBooleanExtra("completed", false));
        if (data != null && data.hasExtra("index")) {
            out.put("index", data.getIntExtra("index", 0));
        }
        // The audio and text languages are returned only together with an error.
        if (data != null && data.getStringExtra("error") != null) {
            out.put("error", data.getStringExtra("error"));
            out.put("audioLang", data.getStringExtra("audioLang"));
            out.put("textLang", data.getStringExtra("textLang"));
        }
        call.resolve(out);
    }

    /** Lee un número de la llamada como long, o devuelve fallback si no lo es. */
    private static long readLong(PluginCall call, String key, long fallback) {
        Object value = call.getData().opt(key);
        // Non-numeric values, including numeric strings, give the fallback. Fractions are
        // truncated, so 1500.9 becomes 1500.
        return value instanceof Number ? ((Number) value).longValue() : fallback;
    }
}
