/*
 * Plays either a single media entry or a playlist of channels or episodes in a full-screen Media3
 * ExoPlayer, configured from intent extras. It returns position, duration, completion, index,
 * error text and the user's chosen languages to the caller as a result intent. onCreate reads the
 * extras and builds one shared HTTP data source, extractor factory and load-error policy, then
 * creates the player; load() resets per-load state and startSource() builds a DASH, HLS or
 * progressive pipeline for the entry. A player listener drives the buffering status, timed
 * retries, the .ts/.m3u8 fallback for /live/ URLs, the up-next countdown and language capture. Key
 * handling and a forwarding player turn remote keys and controller buttons into seeks or channel
 * changes. All state is touched on the main thread; only the connection-limit query runs on a
 * background thread, and it posts its result back through the handler.
 */
package app.landetro.player.player;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;
import androidx.media3.ui.PlayerView;

import app.landetro.player.R;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Reproductor propio basado en Media3. Elige el pipeline según el tipo indicado o la URL,
 * conserva el User-Agent en la data source y devuelve posición, duración y estado al
 * llamador por {@link android.app.Activity#setResult}.
 */
public class PlayerActivity extends AppCompatActivity {

    // Claves de entrada.
    static final String EXTRA_URL = "platea.url";
    static final String EXTRA_TITLE = "platea.title";
    static final String EXTRA_SUBTITLE = "platea.subtitle";
    static final String EXTRA_USER_AGENT = "platea.userAgent";
    static final String EXTRA_START_POSITION = "platea.startPositionMs";
    /**
     * Read by resolveContentType; a missing or unrecognised value makes the pipeline be inferred
     * from the URL instead.
     */
    static final String EXTRA_TYPE = "platea.type";          // dash | hls | progressive | ts
    static final String EXTRA_LIVE = "platea.live";
    static final String EXTRA_PLAYLIST_URLS = "platea.playlist.urls";
    static final String EXTRA_PLAYLIST_TITLES = "platea.playlist.titles";
    static final String EXTRA_PLAYLIST_SUBTITLES = "platea.playlist.subtitles";
    /** Tipo por ítem del playlist, paralelo a EXTRA_PLAYLIST_URLS. */
    static final String EXTRA_PLAYLIST_TYPES = "platea.playlist.types";
    /**
     * Clamped into the playlist range by readPlaylist, so an out-of-range value still selects a
     * real item.
     */
    static final String EXTRA_INDEX = "platea.index";
    /** Idioma de la app (etiqueta BCP 47) que se aplica antes de crear la vista. */
    static final String EXTRA_LANG = "platea.lang";
    /** Instante (SystemClock.elapsedRealtime) en el que se llamó a play(); solo para diagnóstico. */
    static final String EXTRA_CALLED_AT = "platea.calledAt";
    /**
     * When empty, initPlayer falls back to the device locale's language as the preferred audio
     * language.
     */
    static final String EXTRA_AUDIO_LANG = "platea.audioLang";
    /**
     * The value "off" sets no preferred text language, and onTracksChanged reports "off" back when
     * no text track is selected.
     */
    static final String EXTRA_TEXT_LANG = "platea.textLang";

    // Claves de salida (devueltas por setResult al llamador).
    static final String RESULT_POSITION = "positionMs";
    /**
     * Stays 0 for live streams and when the player reports an unknown duration.
     */
    static final String RESULT_DURATION = "durationMs";
    /**
     * Set only when a VOD item reaches STATE_ENDED; load() clears it again for the next episode.
     */
    static final String RESULT_COMPLETED = "completed";
    /**
     * Only put in the result when a playlist was passed in.
     */
    static final String RESULT_INDEX = "index";
    /**
     * Only put in the result while the error screen is still visible.
     */
    static final String RESULT_ERROR = "error";
    /** Idioma de audio/subtítulo elegido por el usuario en la sesión. */
    static final String RESULT_AUDIO_LANG = "audioLang";
    static final String RESULT_TEXT_LANG = "textLang";

    /**
     * Log tag used by the analytics event logger and by diagnostic logs, all of which are gated on
     * debuggable.
     */
    private static final String TAG = "NexusPlayer";

    /** Salto de avance/retroceso en VOD. */
    private static final long SEEK_INCREMENT_MS = 10_000L;
    /** Pulsaciones más seguidas que este margen cuentan como ráfaga de zapping. */
    private static final long ZAP_BURST_WINDOW_MS = 700L;
    /** En ráfaga, espera antes de cargar el canal por si llegan más saltos. */
    private static final long ZAP_COMMIT_DELAY_MS = 300L;

    /** Tiempo que la barra superior queda visible si el controller no se muestra. */
    private static final long OSD_DURATION_MS = 3500L;
    /** Segundos de la cuenta atrás de "siguiente episodio". */
    private static final int UP_NEXT_SECONDS = 10;
    /** Tras estos ms reproduciendo, el contador de reintentos se pone a cero (corte puntual). */
    private static final long STABLE_PLAYBACK_MS = 10_000L;

    /** Reintentos internos del loader en VOD. */
    private static final int VOD_LOADER_RETRIES = 3;
    // Live: un solo reintento interno del loader; el resto lo gestiona la actividad.
    private static final int LIVE_LOADER_RETRIES = 1;
    /**
     * Only applied to HLS items in live mode, letting the player sit at most 30 s behind the live
     * edge.
     */
    private static final long LIVE_MAX_OFFSET_MS = 30_000L;
    // Búfer propio para live.
    private static final int LIVE_MIN_BUFFER_MS = 15_000;
    /**
     * The four buffer values are passed to DefaultLoadControl in this order: minimum buffer,
     * maximum buffer, buffer needed to start, and buffer needed to resume after a rebuffer.
     */
    private static final int LIVE_MAX_BUFFER_MS = 50_000;
    private static final int LIVE_START_BUFFER_MS = 1_000;
    private static final int LIVE_REBUFFER_MS = 2_000;
    /**
     * Retry budget for a live stream once it has reached READY at least once.
     */
    private static final int MAX_LIVE_RETRIES = 3;
    /**
     * Retry budget before a live stream first reaches READY; handleError further limits it to bad
     * HTTP status or timeout errors.
     */
    private static final int MAX_LIVE_START_RETRIES = 1;

    /**
     * Used when the intent gives no user agent or an empty one, both for media requests and for
     * the connection-limit query.
     */
    private static final String DEFAULT_USER_AGENT = "LandeTro/1.0 (Android) Media3";

    /** URL live de Xtream: /live/usuario/clave/ID.ts o .m3u8. */
    private static final Pattern XTREAM_LIVE_URL = Pattern.compile(
            "^(.*/live/[^/]+/[^/]+/[^/?#.]+)\\.(ts|m3u8)(\\?.*)?$", Pattern.CASE_INSENSITIVE);
    /** Servidor, usuario y clave de cualquier URL de stream Xtream. */
    private static final Pattern XTREAM_STREAM = Pattern.compile(
            "^(https?://[^/]+)/(?:live|movie|series)/([^/]+)/([^/]+)/");
    /** Ya se probó el formato alterno (.ts ↔ .m3u8) en esta carga. */
    private boolean formatFallbackTried;
    /** El formato alterno funcionó en esta sesión; las cargas siguientes lo usan directo. */
    private boolean preferAlternateFormat;
    /** La entrada original de la carga, base del fallback. */
    private Entry currentEntry;

    /**
     * Set to null in onDestroy; handlers and key dispatch check for null before using it.
     */
    private ExoPlayer player;
    private PlayerView playerView;

    private View topBar;
    private View liveBadge;
    private TextView titleView;
    private TextView subtitleView;
    private TextView positionView;
    private View statusView;
    private TextView statusText;
    private View errorView;
    private TextView errorDetail;
    /** Pista de zapping que se muestra en el error con live multicanal. */
    private View errorHint;
    private View retryButton;

    private TextView upNextTitle;
    private TextView upNextCountdown;
    private View upNextPlay;
    private View upNextView;

    /**
     * Main-looper handler that hosts every delayed runnable here (OSD hide, stable mark, retry,
     * up-next tick, zap commit), all of which are cleared in onDestroy.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // ---- Estado de la sesión ----
    private final ArrayList<Entry> playlist = new ArrayList<>();
    /**
     * Index of the entry actually loaded; during a zap burst the header previews pendingIndex
     * instead.
     */
    private int currentIndex;
    /**
     * Read once in onCreate and fixed for the session; it selects buffering, controls, retry
     * limits and result contents.
     */
    private boolean live;
    /**
     * True only when a non-empty playlist URL list was passed in; it gates next-episode logic and
     * RESULT_INDEX.
     */
    private boolean hasPlaylist;
    /** DataSource compartido por todos los pipelines. */
    private DataSource.Factory dataSourceFactory;
    /**
     * Built once in onCreate and reused by every progressive source.
     */
    private DefaultExtractorsFactory extractorsFactory;
    /**
     * Shared by the DASH, HLS and progressive factories; its retry count depends on live.
     */
    private DefaultLoadErrorHandlingPolicy loadErrorPolicy;

    /**
     * Makes buildResult report the full duration as the position.
     */
    private boolean completed;
    /**
     * Remembers across onStop/onStart whether playback should resume.
     */
    private boolean resumeOnStart;
    /**
     * Message on the error screen; checkConnectionLimit compares against it to tell whether its
     * result is still relevant.
     */
    private String lastError;

    // ---- Reintentos live/VOD ----
    private int retryCount;
    /**
     * Cleared on each load and set at the first READY; it separates start-up failures from drops
     * during playback in the retry rules.
     */
    private boolean everReady;
    /**
     * Gates the event logger, fallback logging and first-frame timing.
     */
    private boolean debuggable;
    /**
     * Raw intent value, which may be null; defaults are applied where it is used.
     */
    private String userAgent;
    /** Instante (SystemClock.elapsedRealtime) en que se lanzó el source actual; diagnóstico. */
    private long sourceStartedAt;
    /** Instante de la llamada a play() (intent) para medir el arranque total. */
    private long playCalledAt;
    /**
     * Ensures the first-frame timing is logged once per source.
     */
    private boolean firstFrameLogged;
    /** Entrada que se está reproduciendo de verdad (alterno tras el fallback, o currentEntry). */
    private Entry playingEntry;
    /** Idiomas elegidos por el usuario en esta sesión (viajan en el resultado). */
    private String chosenAudio;
    private String chosenText;
    /** El usuario cambió la selección de pistas. */
    private boolean tracksChangedByUser;

    /**
     * Never true in live mode, so channels never get the up-next countdown.
     */
    private boolean hasNextEpisode() {
        return !live && hasPlaylist && currentIndex + 1 < playlist.size();
    }

    // ---- Zapping ----
    /** Índice al que se está saltando; -1 si no hay zap en curso. */
    private int pendingIndex = -1;
    /** Instante del último salto de canal, para detectar ráfagas. */
    private long lastZapAt;

    /**
     * Single listener instance so onDestroy can remove exactly what initPlayer added.
     */
    private final Player.Listener playerListener = new PlayerListener();

    /**
     * Leaves the top bar alone while the controller is fully shown, because the controller
     * visibility listener controls it then.
     */
    private final Runnable hideOsd = () -> {
        if (!playerView.isControllerFullyVisible()) topBar.setVisibility(View.GONE);
    };
    /** Tras un rato de reproducción estable se rearma el contador de reintentos. */
    private final Runnable markStable = () -> retryCount = 0;
    /**
     * Posted by scheduleRetry with a growing delay and cancelled by load, showError and retryNow.
     */
    private final Runnable retry = this::retryNow;
    /** Segundos restantes de la cuenta atrás de "siguiente episodio". */
    private int upNextLeft;
    /**
     * Reposts itself every second while the up-next overlay is visible.
     */
    private final Runnable upNextTick = this::tickUpNext;

    /** Aplica el idioma de la app a los recursos antes de crear la vista. */
    private void applyAppLanguage(String tag) {
        // A null or empty tag leaves the resources untouched.
        if (TextUtils.isEmpty(tag)) return;
        android.content.res.Configuration config =
                new android.content.res.Configuration(getResources().getConfiguration());
        // Changes a copy of the current configuration and writes it back into this activity's
        // resources, so later getString calls and inflation use the tag.
        config.setLocale(Locale.forLanguageTag(tag));
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate and setContentView so the inflated layout already
        // resolves strings in the requested language.
        applyAppLanguage(getIntent().getStringExtra(EXTRA_LANG));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        // Keeps the display on for the whole time the activity is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Hides the system bars right away; onWindowFocusChanged hides them again whenever focus
        // returns.
        enterImmersive();

        playerView = findViewById(R.id.player_view);
        topBar = findViewById(R.id.top_bar);
        liveBadge = findViewById(R.id.live_badge);
        titleView = findViewById(R.id.title);
        subtitleView = findViewById(R.id.subtitle);
        positionView = findViewById(R.id.position);
        statusView = findViewById(R.id.status_view);
        statusText = findViewById(R.id.status_text);
        errorView = findViewById(R.id.error_view);
        errorDetail = findViewById(R.id.error_detail);
        errorHint = findViewById(R.id.error_hint);
        retryButton = findViewById(R.id.retry_button);

        // A manual retry re-prepares the current source without going through the automatic retry
        // counter.
        retryButton.setOnClickListener(v -> retryNow());
        findViewById(R.id.back_button).setOnClickListener(v -> finishWithResult());
        upNextView = findViewById(R.id.up_next_view);
        upNextTitle = findViewById(R.id.up_next_title);
        upNextCountdown = findViewById(R.id.up_next_countdown);
        upNextPlay = findViewById(R.id.up_next_play);
        upNextPlay.setOnClickListener(v -> playNext());
        // Cancelling the countdown closes the player rather than only hiding the overlay.
        findViewById(R.id.up_next_cancel).setOnClickListener(v -> finishWithResult());

        // Back devuelve el resultado con la posición actual.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finishWithResult();
            }
        });

        Intent intent = getIntent();
        // Only debuggable builds attach the event logger and write timing logs.
        debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // A missing extra leaves 0, which makes the first-frame log omit the total time since
        // play().
        playCalledAt = intent.getLongExtra(EXTRA_CALLED_AT, 0L);
        live = intent.getBooleanExtra(EXTRA_LIVE, false);
        // Entry turns a null title into ""; the URL, subtitle and type may stay null.
        Entry entry = new Entry(intent.getStringExtra(EXTRA_URL), intent.getStringExtra(EXTRA_TITLE),
                intent.getStringExtra(EXTRA_SUBTITLE), intent.getStringExtra(EXTRA_TYPE));

        // Must run before initPlayer and configureController, because canZap depends on the
        // playlist size it fills.
        readPlaylist(intent, entry);

        userAgent = intent.getStringExtra(EXTRA_USER_AGENT);
        // One factory serves every pipeline, so the user agent and timeouts apply to manifests,
        // segments and progressive files alike.
        dataSourceFactory = buildDataSourceFactory(userAgent);
        // The TS flags accept keyframes not marked as IDR and detect access units, which helps TS
        // streams whose keyframes are not flagged; they apply to progressive sources only.
        extractorsFactory = new DefaultExtractorsFactory()
                .setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES
                        | DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS)
                // Permite buscar en archivos sin índice suponiendo bitrate constante.
                .setConstantBitrateSeekingEnabled(true);
        // Live loads get one internal loader retry so failures reach handleError quickly; VOD gets
        // three.
        loadErrorPolicy = new FailFastLoadErrorPolicy(live ? LIVE_LOADER_RETRIES : VOD_LOADER_RETRIES);

        // initPlayer must precede configureController and load, since both use the player and the
        // player view.
        initPlayer();
        configureController();

        // Live always starts at the default position, which is the live edge, and ignores any
        // start position passed in.
        load(entry, live ? 0 : intent.getLongExtra(EXTRA_START_POSITION, 0L));
        // Gives the player view focus so D-pad keys reach it first.
        playerView.requestFocus();
    }

    private void readPlaylist(Intent intent, Entry requested) {
        // The four lists are parallel by index; only the URL list decides how many items exist.
        ArrayList<String> urls = intent.getStringArrayListExtra(EXTRA_PLAYLIST_URLS);
        ArrayList<String> titles = intent.getStringArrayListExtra(EXTRA_PLAYLIST_TITLES);
        ArrayList<String> subs = intent.getStringArrayListExtra(EXTRA_PLAYLIST_SUBTITLES);
        ArrayList<String> types = intent.getStringArrayListExtra(EXTRA_PLAYLIST_TYPES);
        // Without a playlist the single requested entry becomes a one-item list, and hasPlaylist
        // stays false.
        if (urls == null || urls.isEmpty()) {
            playlist.add(requested);
            currentIndex = 0;
            return;
        }
        hasPlaylist = true;
        for (int i = 0; i < urls.size(); i++) {
            // Title, subtitle or type lists that are missing or shorter than the URL list give
            // null for those items.
            playlist.add(new Entry(urls.get(i), item(titles, i), item(subs, i), item(types, i)));
        }
        // Clamps the requested index: an index of 7 with 5 URLs becomes 4, and -2 becomes 0.
        currentIndex = Math.max(0, Math.min(intent.getIntExtra(EXTRA_INDEX, 0), playlist.size() - 1));
        // El ítem elegido se reemplaza por la entrada principal del intent.
        playlist.set(currentIndex, requested);
    }

    /**
     * Returns null for a null list or an index past its end.
     */
    private static String item(ArrayList<String> values, int index) {
        return values != null && index < values.size() ? values.get(index) : null;
    }

    /**
     * Channel switching needs live mode and at least two entries; it decides the forwarding
     * player, the prev/next buttons, the channel keys and the position label.
     */
    private boolean canZap() {
        return live && playlist.size() > 1;
    }

    private DataSource.Factory buildDataSourceFactory(String userAgent) {
        // Cross-protocol redirects let http and https redirect to each other; connections time out
        // after 8 s and reads after 20 s.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent(userAgent != null && !userAgent.isEmpty() ? userAgent : DEFAULT_USER_AGENT)
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(8000)
                .setReadTimeoutMs(20_000);
        // DefaultDataSource wraps the HTTP factory so local and content URIs can also be opened.
        return new DefaultDataSource.Factory(this, http);
    }

    @androidx.annotation.OptIn(markerClass = UnstableApi.class)
    private void initPlayer() {
        // Decoder fallback lets the player try another decoder when the first one fails to
        // initialise.
        DefaultRenderersFactory renderers = new DefaultRenderersFactory(this)
                // Usa los renderers de extensiones si están disponibles.
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
                .setEnableDecoderFallback(true);

        DefaultTrackSelector trackSelector = new DefaultTrackSelector(this);
        // Idioma de audio pedido o, si no, el del sistema.
        String wantedAudio = getIntent().getStringExtra(EXTRA_AUDIO_LANG);
        String wantedText = getIntent().getStringExtra(EXTRA_TEXT_LANG);
        // Audio preference is the intent's language, or the device locale's language when the
        // intent gives none.
        DefaultTrackSelector.Parameters.Builder params = trackSelector.buildUponParameters()
                .setPreferredAudioLanguage(TextUtils.isEmpty(wantedAudio)
                        ? Locale.getDefault().getLanguage() : wantedAudio);
        // "off" deja los subtítulos sin idioma preferido.
        if (!TextUtils.isEmpty(wantedText) && !"off".equals(wantedText))
            params.setPreferredTextLanguage(wantedText);
        // The parameters are applied before the player exists, so the first track selection
        // already uses them.
        trackSelector.setParameters(params);

        // The 10 s increments are what seekForward and seekBack use in seekBy; passing true for
        // audio attributes makes the player manage audio focus, and noisy-audio handling pauses
        // when output switches away from headphones.
        ExoPlayer.Builder builder = new ExoPlayer.Builder(this, renderers)
                .setTrackSelector(trackSelector)
                .setSeekBackIncrementMs(SEEK_INCREMENT_MS)
                .setSeekForwardIncrementMs(SEEK_INCREMENT_MS)
                .setAudioAttributes(new androidx.media3.common.AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                        .build(), true)
                .setHandleAudioBecomingNoisy(true);
        // With these values a live stream starts after 1 s of buffered media, resumes after 2 s
        // when it rebuffers, and keeps between 15 and 50 s buffered, with time limits taking
        // priority over byte limits.
        if (live) {
            // Búfer propio para live.
            builder.setLoadControl(new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(LIVE_MIN_BUFFER_MS, LIVE_MAX_BUFFER_MS,
                            LIVE_START_BUFFER_MS, LIVE_REBUFFER_MS)
                    .setPrioritizeTimeOverSizeThresholds(true)
                    .build());
        }
        // The listener is added right after build, so no state change from the first load is
        // missed.
        player = builder.build();
        player.addListener(playerListener);
        if (debuggable) player.addAnalyticsListener(
                new androidx.media3.exoplayer.util.EventLogger(TAG));
        // The player is asked to play as soon as it is ready; startSource also calls play for each
        // new source.
        player.setPlayWhenReady(true);
        // Con zapping, next/previous del controller cambian de canal.
        playerView.setPlayer(canZap() ? new ZappingPlayer(player) : player);
    }

    /**
     * Expone next/previous siempre disponibles y los traduce a cambios de canal.
     */
    @androidx.annotation.OptIn(markerClass = UnstableApi.class)
    private final class ZappingPlayer extends androidx.media3.common.ForwardingPlayer {
        /**
         * Wraps the real player only for the view, so the activity itself still drives the
         * unwrapped player.
         */
        ZappingPlayer(Player wrapped) {
            super(wrapped);
        }

        /**
         * Adds the four seek commands so the controller enables prev/next even though the timeline
         * holds only one item.
         */
        @Override
        public Commands getAvailableCommands() {
            return super.getAvailableCommands().buildUpon()
                    .addAll(Player.COMMAND_SEEK_TO_NEXT, Player.COMMAND_SEEK_TO_PREVIOUS,
                            Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
                            Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
                    .build();
        }

        @Override
        public boolean isCommandAvailable(int command) {
            // Reports the same four commands as available, matching getAvailableCommands.
            switch (command) {
                case COMMAND_SEEK_TO_NEXT:
                case COMMAND_SEEK_TO_PREVIOUS:
                case COMMAND_SEEK_TO_NEXT_MEDIA_ITEM:
                case COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM:
                    return true;
                default:
                    return super.isCommandAvailable(command);
            }
        }

        /**
         * Always true, so channel switching wraps around without a first or last channel.
         */
        @Override
        public boolean hasNextMediaItem() {
            return true;
        }

        /**
         * Always true for the same reason as hasNextMediaItem.
         */
        @Override
        public boolean hasPreviousMediaItem() {
            return true;
        }

        /**
         * Each next/previous method calls zap and never seeks within the wrapped player's
         * timeline.
         */
        @Override
        public void seekToNext() {
            zap(+1);
        }

        @Override
        public void seekToNextMediaItem() {
            zap(+1);
        }

        @Override
        public void seekToPrevious() {
            zap(-1);
        }

        @Override
        public void seekToPreviousMediaItem() {
            zap(-1);
        }
    }

    /**
     * Sets up the controller once, after initPlayer, according to live mode and canZap.
     */
    private void configureController() {
        // In live mode the controller is not shown automatically on pause or state changes.
        playerView.setControllerAutoShow(!live);
        playerView.setShowFastForwardButton(!live);
        playerView.setShowRewindButton(!live);
        // Prev/next solo cambian de canal en live con varios canales.
        playerView.setShowNextButton(canZap());
        playerView.setShowPreviousButton(canZap());
        // The top bar follows the controller: it shows and hides with it, and the pending OSD
        // timer is cancelled either way so it cannot fight the controller.
        playerView.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener) visibility -> {
            if (visibility == View.VISIBLE) {
                handler.removeCallbacks(hideOsd);
                topBar.setVisibility(View.VISIBLE);
                // The time bar is hidden again each time the controller appears, in case the
                // controller restored those views.
                if (live) hideTimeBar();
            } else {
                handler.removeCallbacks(hideOsd);
                topBar.setVisibility(View.GONE);
            }
        });
        if (live) hideTimeBar();
    }

    /** En live se ocultan la barra de progreso y el tiempo. */
    private void hideTimeBar() {
        // The ids come from the Media3 UI controller layout; views that are not found are skipped,
        // and INVISIBLE keeps their layout space.
        for (int id : new int[]{androidx.media3.ui.R.id.exo_progress, androidx.media3.ui.R.id.exo_time}) {
            View view = playerView.findViewById(id);
            if (view != null) view.setVisibility(View.INVISIBLE);
        }
    }

    // ------------------------------------------------------------------
    // Carga
    // ------------------------------------------------------------------

    private void load(Entry entry, long startPositionMs) {
        // Cancels the previous entry's retry and stable timers so they cannot act on the new
        // source.
        handler.removeCallbacks(retry);
        handler.removeCallbacks(markStable);
        // Resets all per-load retry and fallback state, so each new entry starts with a full retry
        // budget.
        retryCount = 0;
        everReady = false;
        formatFallbackTried = false;
        lastError = null;
        completed = false;
        hideError();
        // Uses currentIndex, so callers must set currentIndex before calling load.
        showEntry(entry, currentIndex);
        showOsd();
        // Keeps the original entry so the READY handler can tell whether the alternate URL was the
        // one that played.
        currentEntry = entry;
        // Si el formato alterno ya funcionó en esta sesión, se carga directamente.
        Entry alternate = live && preferAlternateFormat ? alternateFormat(entry) : null;
        startSource(alternate != null ? alternate : entry, startPositionMs);
    }

    private void startSource(Entry source, long startPositionMs) {
        // handleError derives the alternate from this entry, so if the alternate was preferred, a
        // failure falls back to the original shape.
        playingEntry = source;
        sourceStartedAt = SystemClock.elapsedRealtime();
        firstFrameLogged = false;
        MediaSource mediaSource = buildMediaSource(source);
        // Only a positive start position is passed on; 0 lets the player choose its default
        // position, which for live is the edge.
        if (startPositionMs > 0) player.setMediaSource(mediaSource, startPositionMs);
        else player.setMediaSource(mediaSource);
        // Starts playback directly, without waiting for a user action.
        player.prepare();
        player.play();
        // Shows the spinner with no text until the listener reports READY.
        showStatus(true, null);
    }

    /** Entrada con el otro formato Xtream (.ts ↔ .m3u8); null si no aplica. */
    private static Entry alternateFormat(Entry entry) {
        java.util.regex.Matcher match = XTREAM_LIVE_URL.matcher(entry.url);
        // URLs without the /live/a/b/id shape, or whose id contains a dot, have no alternate.
        if (!match.matches()) return null;
        // Matching ignores case, so .TS counts as ts.
        boolean wasTs = "ts".equalsIgnoreCase(match.group(2));
        String query = match.group(3) != null ? match.group(3) : "";
        return new Entry(match.group(1) + (wasTs ? ".m3u8" : ".ts") + query, entry.title,
                entry.subtitle, wasTs ? TYPE_HLS : TYPE_LIVE_TS);
    }

    private MediaSource buildMediaSource(Entry entry) {
        Uri uri = Uri.parse(entry.url);
        MediaItem.Builder item = new MediaItem.Builder().setUri(uri);

        // The entry's declared type wins; the URL is only used when the type is missing or
        // unknown.
        int type = resolveContentType(entry.type, uri);
        switch (type) {
            // DASH manifests go through the shared data source and the fail-fast policy.
            case C.CONTENT_TYPE_DASH:
                item.setMimeType(MimeTypes.APPLICATION_MPD);
                return new DashMediaSource.Factory(dataSourceFactory)
                        .setLoadErrorHandlingPolicy(loadErrorPolicy)
                        .createMediaSource(item.build());

            // Only live HLS gets the live configuration, which caps how far behind the edge
            // playback may drift.
            case C.CONTENT_TYPE_HLS:
                item.setMimeType(MimeTypes.APPLICATION_M3U8);
                if (live) {
                    item.setLiveConfiguration(new MediaItem.LiveConfiguration.Builder()
                            .setMaxOffsetMs(LIVE_MAX_OFFSET_MS).build());
                }
                // Chunkless preparation lets the player prepare from playlist information without
                // loading segments first; the extractor factory accepts non-IDR keyframes in TS
                // segments.
                return new HlsMediaSource.Factory(dataSourceFactory)
                        .setExtractorFactory(new DefaultHlsExtractorFactory(
                                DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES, true))
                        .setAllowChunklessPreparation(true)
                        .setLoadErrorHandlingPolicy(loadErrorPolicy)
                        .createMediaSource(item.build());

            // Everything that is not DASH or HLS, including the "progressive" and "ts" types, goes
            // through the extractor-based pipeline.
            default: // progresivo: MP4/MKV/TS y otros contenedores
                // Only the "ts" type gets the MPEG-TS MIME type set on the item.
                if (TYPE_LIVE_TS.equals(entry.type)) item.setMimeType(MimeTypes.VIDEO_MP2T);
                return new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                        .setLoadErrorHandlingPolicy(loadErrorPolicy)
                        .createMediaSource(item.build());
        }
    }

    /**
     * These constants double as the types that alternateFormat assigns.
     */
    private static final String TYPE_HLS = "hls";
    private static final String TYPE_LIVE_TS = "ts";

    /** El tipo anunciado manda; si falta o es desconocido, se deduce por la URL. */
    @C.ContentType
    private static int resolveContentType(String type, Uri uri) {
        // "progressive" and "ts" both map to OTHER; null or unknown types fall through to URL
        // inference.
        if (type != null) {
            switch (type) {
                case "dash": return C.CONTENT_TYPE_DASH;
                case TYPE_HLS: return C.CONTENT_TYPE_HLS;
                case "progressive":
                case TYPE_LIVE_TS: return C.CONTENT_TYPE_OTHER;
                default: break; // otro valor: deducir por URL
            }
        }
        // Only HLS and DASH results are kept, so a null type with a .mpd URL gives DASH, while any
        // other inferred kind becomes progressive.
        int inferred = Util.inferContentType(uri);
        if (inferred == C.CONTENT_TYPE_HLS || inferred == C.CONTENT_TYPE_DASH) return inferred;
        return C.CONTENT_TYPE_OTHER;
    }

    // ------------------------------------------------------------------
    // UI
    // ------------------------------------------------------------------

    private void showEntry(Entry entry, int index) {
        // Entry.title is never null, so the title can be set without a check.
        titleView.setText(entry.title);
        boolean hasSubtitle = !TextUtils.isEmpty(entry.subtitle);
        // Clears stale subtitle text as well as hiding the view.
        subtitleView.setText(hasSubtitle ? entry.subtitle : "");
        subtitleView.setVisibility(hasSubtitle ? View.VISIBLE : View.GONE);
        liveBadge.setVisibility(live ? View.VISIBLE : View.GONE);
        if (canZap()) {
            // The label is 1-based: index 0 of a 12-channel list shows position 1 of 12. It uses
            // the index argument so zap can preview a pending channel.
            positionView.setText(getString(R.string.player_channel_position, index + 1, playlist.size()));
            positionView.setVisibility(View.VISIBLE);
        } else {
            positionView.setVisibility(View.GONE);
        }
    }

    /**
     * Each call restarts the 3.5 s timer, so repeated zaps keep the bar up.
     */
    private void showOsd() {
        topBar.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideOsd);
        handler.postDelayed(hideOsd, OSD_DURATION_MS);
    }

    /**
     * A null text hides the label and leaves only the spinner.
     */
    private void showStatus(boolean visible, String text) {
        statusView.setVisibility(visible ? View.VISIBLE : View.GONE);
        statusText.setText(text == null ? "" : text);
        statusText.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    @androidx.annotation.OptIn(markerClass = UnstableApi.class)
    private void showError(String message) {
        // Cancels any scheduled retry so the error screen is not replaced by a reconnect.
        handler.removeCallbacks(retry);
        lastError = message;
        // Hides the spinner and any reconnecting text.
        showStatus(false, null);
        errorDetail.setText(message);
        // La pista de zapping solo aplica en live multicanal.
        errorHint.setVisibility(canZap() ? View.VISIBLE : View.GONE);
        errorView.setVisibility(View.VISIBLE);
        playerView.setUseController(false); // en error, el foco cae al botón Reintentar
        // Focus moves to the retry button so a remote can act on the error at once.
        retryButton.requestFocus();
    }

    private void hideError() {
        // Also clears lastError, so a result built afterwards carries no error.
        errorView.setVisibility(View.GONE);
        playerView.setUseController(true);
        lastError = null;
    }

    /**
     * Both the key dispatcher and buildResult rely on this visibility check.
     */
    private boolean isErrorVisible() {
        return errorView.getVisibility() == View.VISIBLE;
    }

    // ------------------------------------------------------------------
    // Errores y reintentos
    // ------------------------------------------------------------------

    @androidx.annotation.OptIn(markerClass = UnstableApi.class)
    private void handleError(PlaybackException error) {
        // Ignores errors once the player is released or the activity is finishing.
        if (player == null || isFinishing()) return;
        // A failing stream must not have its retry counter reset by a pending stable timer.
        handler.removeCallbacks(markStable);

        // Fuera de la ventana en directo: volver al borde y seguir.
        if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            // Rejoins the live edge and re-prepares without using up a retry.
            player.seekToDefaultPosition();
            player.prepare();
            return;
        }
        // Timeouts are left out of the format fallback and handled by the retry rules instead.
        boolean timeout = error.errorCode == PlaybackException.ERROR_CODE_TIMEOUT;

        // Un live que aún no arrancó prueba una vez el otro formato Xtream (.ts ↔ .m3u8).
        if (live && !everReady && !formatFallbackTried && !timeout) {
            // Tries the other extension once per load, and only while a live stream has not yet
            // reached READY.
            Entry alternate = alternateFormat(playingEntry);
            if (alternate != null) {
                // The flag is set before starting, so a failure of the alternate goes on to the
                // retry rules.
                formatFallbackTried = true;
                if (debuggable) Log.i(TAG, "fallback de formato: " + error.getErrorCodeName()
                        + " → " + alternate.url);
                // Uses startSource rather than load, so retryCount and everReady carry over.
                startSource(alternate, 0);
                return;
            }
        }

        // VOD gets one retry, only for network errors; live after READY gets three retries for any
        // error; live before READY gets one retry, only for a bad HTTP status or a timeout.
        boolean shouldRetry;
        // Compared before scheduleRetry increments the counter; for example, a live stream that
        // already played retries at counts 0, 1 and 2, and shows the error on the fourth failure
        // unless markStable reset the counter in between.
        if (!live) shouldRetry = retryCount < 1 && isNetworkError(error);
        else if (everReady) shouldRetry = retryCount < MAX_LIVE_RETRIES;
        else shouldRetry = retryCount < MAX_LIVE_START_RETRIES
                && (error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS || timeout);

        if (shouldRetry) scheduleRetry();
        else {
            // The localized description is followed by Media3's error code name.
            showError(describe(error) + " · " + error.getErrorCodeName());
            // Un rechazo del servidor puede deberse al tope de conexiones de la cuenta.
            if (rejectionStatus(error) > 0) checkConnectionLimit();
        }
    }

    /** Código HTTP de rechazo de cuenta/conexiones devuelto por el servidor; 0 en otro caso. */
    private static int rejectionStatus(PlaybackException error) {
        // Only an InvalidResponseCodeException cause carries an HTTP status; anything else yields
        // 0.
        if (!(error.getCause() instanceof HttpDataSource.InvalidResponseCodeException)) return 0;
        // The listed statuses are returned as they are, while others such as 404 give 0.
        int code = ((HttpDataSource.InvalidResponseCodeException) error.getCause()).responseCode;
        return code == 401 || code == 403 || code == 406 || code == 429
                || code == 456 || code == 458 || code == 509 ? code : 0;
    }

    /**
     * Tras un rechazo HTTP en una URL Xtream consulta player_api.php (max_connections y
     * active_cons) y, si el panel confirma el tope alcanzado, cambia la línea de error.
     */
    private void checkConnectionLimit() {
        // find() needs scheme and host, then a live, movie or series segment, then two further
        // path segments; any other URL skips the query.
        java.util.regex.Matcher stream = XTREAM_STREAM.matcher(playingEntry == null ? "" : playingEntry.url);
        if (!stream.find()) return;
        String api = stream.group(1) + "/player_api.php?username=" + stream.group(2)
                + "&password=" + stream.group(3);
        // Snapshot of the error text at the moment of the check, compared again before the message
        // is replaced.
        String expected = lastError;
        String agent = TextUtils.isEmpty(userAgent) ? DEFAULT_USER_AGENT : userAgent;
        // The HTTP request runs on its own thread because network I/O is not allowed on the main
        // thread.
        new Thread(() -> {
            int max = connectionLimit(api, agent);
            // No confirmed limit means the shown error text stays as it is.
            if (max <= 0) return;
            String message = getResources().getQuantityString(
                    R.plurals.player_error_connections, max, max);
            // Solo si el error mostrado sigue siendo el mismo.
            handler.post(() -> {
                // The result is dropped if the activity is finishing or the shown error changed in
                // the meantime, for example after a retry.
                if (isFinishing() || !TextUtils.equals(lastError, expected)) return;
                lastError = message;
                errorDetail.setText(message);
            });
        }, "landetro-connections").start();
    }

    /** Tope de conexiones solo cuando el panel dice que está lleno; 0 en todo lo demás. */
    private static int connectionLimit(String url, String userAgent) {
        // Timeouts cortos: un panel inalcanzable no debe colgar esta comprobación de fondo.
        java.net.HttpURLConnection connection = null;
        try {
            connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            // A connect timeout of 6 s and a read timeout of 8 s keep an unreachable server from
            // holding the thread for long.
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(8000);
            connection.setRequestProperty("User-Agent", userAgent);
            // Any status other than 200 gives 0.
            if (connection.getResponseCode() != 200) return 0;
            StringBuilder body = new StringBuilder();
            // Reading stops once the body reaches 64,000 characters, after the line that crosses
            // that size.
            try (java.io.BufferedReader reader = new java.io.BufferedReader(
                    new java.io.InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null && body.length() < 64_000) body.append(line);
            }
            // A missing user_info object gives 0.
            org.json.JSONObject user = new org.json.JSONObject(body.toString()).optJSONObject("user_info");
            if (user == null) return 0;
            // Both values are read as strings and parsed; a non-numeric value throws and ends in
            // the catch, giving 0.
            int max = Integer.parseInt(user.optString("max_connections", "0").trim());
            int active = Integer.parseInt(user.optString("active_cons", "0").trim());
            // max 2 with active 2 gives 2, max 2 with active 1 gives 0, and a max of 0 always
            // gives 0.
            return max > 0 && active >= max ? max : 0;
        } catch (Exception ignored) {
            // Any failure, including malformed JSON, reports 0 so the caller keeps the original
            // error.
            return 0;
        } finally {
            // The connection is released on every path, including early returns.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * An ended live stream counts as a drop and uses the same retry budget.
     */
    private void handleLiveEnded() {
        if (retryCount < maxRetries()) scheduleRetry();
        else showError(getString(R.string.player_error_live_ended));
    }

    /**
     * Used both for retry decisions and for the "attempt N of M" text.
     */
    private int maxRetries() {
        if (!live) return 1;
        return everReady ? MAX_LIVE_RETRIES : MAX_LIVE_START_RETRIES;
    }

    private void scheduleRetry() {
        // Incremented before the status is built, so the first retry shows attempt 1.
        retryCount++;
        showStatus(true, getString(R.string.player_reconnecting, retryCount, maxRetries()));
        handler.removeCallbacks(retry);
        // The delay grows linearly with the attempt: 1.5 s, then 3 s, then 4.5 s.
        handler.postDelayed(retry, retryCount * 1500L);
    }

    /**
     * Re-prepares the same media source without rebuilding it, and leaves retryCount unchanged.
     */
    private void retryNow() {
        handler.removeCallbacks(retry);
        if (player == null) return;
        hideError();
        // Seeking to the default position first makes a live stream rejoin at the edge.
        if (live) player.seekToDefaultPosition(); // live: volver al borde en directo
        player.prepare();
        player.play();
        showStatus(true, null);
        playerView.requestFocus();
    }

    /**
     * Bad HTTP status is not on this list, so a VOD HTTP failure goes straight to the error
     * screen.
     */
    private static boolean isNetworkError(PlaybackException error) {
        int code = error.errorCode;
        return code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                || code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
                || code == PlaybackException.ERROR_CODE_IO_UNSPECIFIED
                || code == PlaybackException.ERROR_CODE_TIMEOUT;
    }

    /**
     * Maps error codes to five localized messages: decoder, network, HTTP status, not found and
     * format, with a generic message for everything else.
     */
    private String describe(PlaybackException error) {
        int code = error.errorCode;
        if (code == PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED
                || code == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
                || code == PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED
                || code == PlaybackException.ERROR_CODE_DECODING_FAILED
                || code == PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES
                || code == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED) {
            return getString(R.string.player_error_decoder);
        } else if (code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                || code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT) {
            return getString(R.string.player_error_network);
        } else if (code == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS) {
            Throwable cause = error.getCause();
            if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                int status = ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
                // Rejection statuses use their own message, and both messages include the status
                // number.
                return getString(rejectionStatus(error) > 0 ? R.string.player_error_rejected
                        : R.string.player_error_http, status);
            }
            // A bad-status error without a response-code cause gets the generic message.
            return getString(R.string.player_error_generic);
        } else if (code == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND) {
            return getString(R.string.player_error_not_found);
        } else if (code == PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE
                || code == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED
                || code == PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED
                || code == PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED
                || code == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED) {
            return getString(R.string.player_error_format);
        }
        return getString(R.string.player_error_generic);
    }

    // ------------------------------------------------------------------
    // Controles de TV / teléfono (gestionados fuera del controller)
    // ------------------------------------------------------------------

    @Override
    @androidx.annotation.OptIn(markerClass = UnstableApi.class)
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;

        // Back is passed on so the OnBackPressedCallback returns the result.
        if (code == KeyEvent.KEYCODE_BACK) return super.dispatchKeyEvent(event); // lo atiende el callback

        // After release, every key falls through to default handling.
        if (player == null) return super.dispatchKeyEvent(event);

        if (canZap()) {
            // Canal + o "siguiente" avanza; canal − o "anterior" retrocede.
            int step = 0;
            // Channel and media next/previous keys always switch channels when channel switching
            // is possible.
            if (code == KeyEvent.KEYCODE_CHANNEL_UP || code == KeyEvent.KEYCODE_MEDIA_NEXT) step = 1;
            else if (code == KeyEvent.KEYCODE_CHANNEL_DOWN || code == KeyEvent.KEYCODE_MEDIA_PREVIOUS) step = -1;
            else if (!playerView.isControllerFullyVisible()) {
                // Flechas con la barra oculta zapean; con el controller visible navegan su foco
                if (code == KeyEvent.KEYCODE_DPAD_DOWN) step = 1;
                else if (code == KeyEvent.KEYCODE_DPAD_UP) step = -1;
            }
            // Both down and up events are consumed, but only down switches; held keys send
            // repeated downs, which then count as a burst.
            if (step != 0) {
                if (down) zap(step);
                return true;
            }
        }

        // With the error or up-next overlay shown, keys go to the overlay's buttons through normal
        // focus handling.
        if (isErrorVisible() || isUpNextVisible()) return super.dispatchKeyEvent(event);

        switch (code) {
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Repeated events from a held key are ignored so playback does not flicker between
                // play and pause.
                if (down && event.getRepeatCount() == 0) togglePlayPause();
                return true;

            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                // In live mode these keys are consumed but do nothing.
                if (!live && down) seekBy(code == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD ? 1 : -1);
                return true;

            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (down) player.play();
                return true;

            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (down) {
                    player.pause();
                    // Showing the controller makes the paused state visible.
                    playerView.showController();
                }
                return true;

            default:
                break;
        }

        // With the controller fully visible, the D-pad navigates the controller's own focus.
        if (playerView.isControllerFullyVisible()) return super.dispatchKeyEvent(event);

        switch (code) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                if (down && event.getRepeatCount() == 0) {
                    // In live mode the center key only shows the controller and never pauses.
                    if (live) playerView.showController();
                    else togglePlayPause();
                }
                return true;

            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Live left/right keys get default handling, so focus can still move.
                if (live) return super.dispatchKeyEvent(event);
                // Steps 10 s, as set by the seek increments in initPlayer.
                if (down) seekBy(code == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1);
                return true;

            default:
                return super.dispatchKeyEvent(event);
        }
    }

    private void togglePlayPause() {
        if (player.isPlaying()) {
            player.pause();
        } else {
            // An idle player, for example after an error, must be prepared before play can take
            // effect.
            if (player.getPlaybackState() == Player.STATE_IDLE) player.prepare();
            player.play();
        }
        // Showing the controller makes the new state visible.
        playerView.showController();
    }

    private void seekBy(int direction) {
        if (direction > 0) player.seekForward();
        else player.seekBack();
        // Muestra posición y duración tras el salto.
        long duration = player.getDuration();
        String time = formatTime(player.getCurrentPosition());
        // positionView is otherwise hidden in VOD, so it only shows this seek readout there.
        positionView.setText(duration != C.TIME_UNSET ? time + " / " + formatTime(duration) : time);
        positionView.setVisibility(View.VISIBLE);
        showOsd();
    }

    /**
     * Mueve el canal mostrado; una pulsación aislada carga al instante y, en ráfaga, la carga
     * espera {@link #ZAP_COMMIT_DELAY_MS} ms desde la última pulsación.
     */
    private void zap(int step) {
        int count = playlist.size();
        // Successive presses build on the previewed channel, not the one that is playing.
        int base = pendingIndex >= 0 ? pendingIndex : currentIndex;
        // The double modulo wraps both ways: with 5 channels, stepping -1 from 0 gives ((-1 % 5) +
        // 5) % 5 = 4.
        pendingIndex = ((base + step) % count + count) % count;
        showEntry(playlist.get(pendingIndex), pendingIndex);
        showOsd();

        long now = SystemClock.uptimeMillis();
        // A press within 700 ms of the previous one counts as a burst; an isolated press loads at
        // once.
        boolean burst = now - lastZapAt < ZAP_BURST_WINDOW_MS;
        lastZapAt = now;
        // Each press in a burst restarts the 300 ms wait, so only the last channel is loaded.
        handler.removeCallbacks(commitZap);
        if (burst) handler.postDelayed(commitZap, ZAP_COMMIT_DELAY_MS);
        else commitZap.run();
    }

    /** Carga el canal pendiente del zap, si es distinto del actual. */
    private final Runnable commitZap = () -> {
        // A commit that arrives after release does nothing.
        if (player == null) return;
        int target = pendingIndex;
        // Clears the pending index before loading, so the next press starts from the newly loaded
        // channel.
        pendingIndex = -1;
        // Zapping all the way back to the playing channel does not reload it.
        if (target >= 0 && target != currentIndex) {
            currentIndex = target;
            // Channels always start at the live edge.
            load(playlist.get(target), 0);
        } else {
            // Zap que volvió al mismo canal: restaurar la cabecera al canal actual
            showEntry(playlist.get(currentIndex), currentIndex);
        }
    };

    /**
     * Negative input is clamped to 0, and hours appear only from one hour on: 65,000 ms gives 1:05
     * and 3,725,000 ms gives 1:02:05.
     */
    private static String formatTime(long ms) {
        long total = Math.max(0, ms) / 1000;
        long h = total / 3600, m = (total % 3600) / 60, s = total % 60;
        return h > 0 ? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.ROOT, "%d:%02d", m, s);
    }

    // ------------------------------------------------------------------
    // Siguiente episodio
    // ------------------------------------------------------------------

    private boolean isUpNextVisible() {
        // Key dispatch and the tick loop both check this visibility.
        return upNextView.getVisibility() == View.VISIBLE;
    }

    /**
     * Called only when hasNextEpisode is true, so the next index exists.
     */
    private void showUpNext() {
        Entry next = playlist.get(currentIndex + 1);
        // El subtítulo del ítem, si lo hay; si no, el título.
        String label = TextUtils.isEmpty(next.subtitle) ? next.title : next.subtitle;
        upNextTitle.setText(label);
        upNextLeft = UP_NEXT_SECONDS;
        // The controller is disabled so it cannot cover the countdown.
        playerView.hideController();
        playerView.setUseController(false); // la barra estorba a la cuenta atrás
        upNextView.setVisibility(View.VISIBLE);
        upNextPlay.requestFocus();
        // The first tick runs at once so the countdown shows 10 immediately.
        tickUpNext();
    }

    private void tickUpNext() {
        // Stops the loop when the overlay was dismissed or the activity is closing.
        if (isFinishing() || player == null || !isUpNextVisible()) return;
        // The countdown shows 10 down to 1, one second apart, and the next episode starts on the
        // tick after 1, about 10 s after the overlay appears.
        if (upNextLeft <= 0) {
            playNext();
            return;
        }
        upNextCountdown.setText(getString(R.string.player_next_countdown, upNextLeft));
        upNextLeft--;
        handler.postDelayed(upNextTick, 1000);
    }

    private void playNext() {
        // Cancels the countdown whether this was reached by the button or by the timer.
        handler.removeCallbacks(upNextTick);
        // With no next episode, or after release, the player closes instead.
        if (player == null || !hasNextEpisode()) {
            finishWithResult();
            return;
        }
        upNextView.setVisibility(View.GONE);
        playerView.setUseController(true);
        // The index is advanced before load, because load reads currentIndex for the header.
        currentIndex++;
        // load resets completed, so the result reflects the new episode.
        load(playlist.get(currentIndex), 0);
        playerView.requestFocus();
    }

    /** ¿Hay alguna pista de este tipo seleccionada? */
    private static boolean isTypeSelected(androidx.media3.common.Tracks tracks, int type) {
        // True if any selected group has the given track type.
        for (androidx.media3.common.Tracks.Group group : tracks.getGroups()) {
            if (group.getType() == type && group.isSelected()) return true;
        }
        return false;
    }

    /**
     * Returns the language of the first selected track in the first selected group of this type.
     */
    private static String selectedLanguage(androidx.media3.common.Tracks tracks, int type) {
        for (androidx.media3.common.Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != type || !group.isSelected()) continue;
            for (int i = 0; i < group.length; i++) {
                if (!group.isTrackSelected(i)) continue;
                String language = group.getTrackFormat(i).language;
                // An empty or undetermined language gives null, so callers keep their earlier
                // choice.
                return TextUtils.isEmpty(language) || C.LANGUAGE_UNDETERMINED.equals(language)
                        ? null : language;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------
    // Resultado, ciclo de vida y limpieza
    // ------------------------------------------------------------------

    private Intent buildResult() {
        // Built for Back, the up-next cancel, the end of playback and onPause.
        Intent result = new Intent();
        long position = 0;
        long duration = 0;
        // Live sessions always report position and duration as 0.
        if (player != null && !live) {
            position = Math.max(0, player.getCurrentPosition());
            long reported = player.getDuration();
            // An unknown duration is reported as 0.
            duration = reported == C.TIME_UNSET ? 0 : Math.max(0, reported);
        }
        // A completed item reports its duration as the position, so the caller sees it as
        // finished.
        result.putExtra(RESULT_POSITION, completed && duration > 0 ? duration : position);
        result.putExtra(RESULT_DURATION, duration);
        result.putExtra(RESULT_COMPLETED, completed);
        // The index may differ from the requested one after zapping or next episodes.
        if (hasPlaylist) result.putExtra(RESULT_INDEX, currentIndex);
        // An error that was already dismissed is not reported.
        if (lastError != null && isErrorVisible()) result.putExtra(RESULT_ERROR, lastError);
        // Solo viajan los idiomas elegidos por el usuario.
        if (chosenAudio != null) result.putExtra(RESULT_AUDIO_LANG, chosenAudio);
        if (chosenText != null) result.putExtra(RESULT_TEXT_LANG, chosenText);
        return result;
    }

    private void finishWithResult() {
        // Guards against finishing twice, for example when the cancel button and the end of
        // playback race.
        if (isFinishing()) return;
        // Stops the countdown before the activity closes.
        handler.removeCallbacks(upNextTick);
        setResult(RESULT_OK, buildResult());
        finish();
    }

    @Override
    protected void onPause() {
        // Keeps a fresh result in place in case the activity is closed without Back.
        super.onPause();
        // Deja el resultado listo por si la actividad se cierra sin pasar por Back
        if (!isFinishing()) setResult(RESULT_OK, buildResult());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Resumes only if the player was set to play when it was stopped.
        if (resumeOnStart && player != null) {
            resumeOnStart = false;
            // Live playback rejoins the edge rather than resuming the stale buffered point.
            if (live) {
                player.seekToDefaultPosition();
                player.prepare();
            }
            player.play();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Skipped when finishing, since the player is about to be released anyway.
        if (player != null && !isFinishing()) {
            // Records the intent to play before pausing, because pause clears playWhenReady.
            resumeOnStart = player.getPlayWhenReady();
            player.pause();
        }
    }

    @Override
    protected void onDestroy() {
        // Clears pending runnables so none of them touches the player while it is released.
        handler.removeCallbacksAndMessages(null); // antes de soltar el player
        ExoPlayer releasing = player;
        // Set to null before release, so any code reached later sees null and returns.
        player = null;
        if (releasing != null) {
            // Detaches the view before releasing the player.
            playerView.setPlayer(null);
            releasing.removeListener(playerListener);
            releasing.release();
        }
        // Clears the handler again after release, in case anything was posted during it.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Getting focus back hides the system bars again.
        if (hasFocus) enterImmersive(); // recuperar el foco vuelve a ocultar las barras del sistema
    }

    private void enterImmersive() {
        // Lets the content draw behind the system bars and hides both the status and navigation
        // bars; a swipe shows them only temporarily.
        androidx.core.view.WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        androidx.core.view.WindowInsetsControllerCompat controller =
                androidx.core.view.WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        controller.hide(androidx.core.view.WindowInsetsCompat.Type.systemBars());
        controller.setSystemBarsBehavior(
                androidx.core.view.WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    // ------------------------------------------------------------------
    // Listener del player
    // ------------------------------------------------------------------

    private final class PlayerListener implements Player.Listener {

        /**
         * Maps playback states to the spinner, the retry rules and the end-of-item flow.
         */
        @Override
        public void onPlaybackStateChanged(int playbackState) {
            switch (playbackState) {
                case Player.STATE_BUFFERING:
                    // Buffering does not cover an error screen that is already shown.
                    if (!isErrorVisible()) showStatus(true, null);
                    break;
                case Player.STATE_READY:
                    // Si arrancó con el formato alterno, preferirlo en esta sesión.
                    if (!everReady && formatFallbackTried && currentEntry != null && playingEntry != null)
                        preferAlternateFormat = !playingEntry.url.equals(currentEntry.url);
                    // From here on, failures follow the after-READY retry rules.
                    everReady = true;
                    showStatus(false, null);
                    // Solo un rato estable rearma los reintentos.
                    handler.removeCallbacks(markStable);
                    // Only 10 s of READY without a new error resets the retry counter.
                    handler.postDelayed(markStable, STABLE_PLAYBACK_MS);
                    break;
                case Player.STATE_ENDED:
                    // A live stream that ends goes through the retry path.
                    if (live) handleLiveEnded();
                    else {
                        // completed is set before the up-next overlay or finishing, so any result
                        // built afterwards reports it.
                        completed = true;
                        if (hasNextEpisode()) showUpNext();
                        else finishWithResult();
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            // All errors go through handleError.
            handleError(error);
        }

        @Override
        public void onTracksChanged(androidx.media3.common.Tracks tracks) {
            // Solo cuentan las pistas tras un cambio de selección hecho por el usuario.
            if (!tracksChangedByUser) return;
            // A null language leaves the earlier audio choice in place.
            String audio = selectedLanguage(tracks, C.TRACK_TYPE_AUDIO);
            if (audio != null) chosenAudio = audio;
            // No selected text track is reported as "off", the same value initPlayer reads as "no
            // subtitles".
            if (!isTypeSelected(tracks, C.TRACK_TYPE_TEXT)) chosenText = "off";
            else {
                String text = selectedLanguage(tracks, C.TRACK_TYPE_TEXT);
                if (text != null) chosenText = text;
            }
        }

        @Override
        public void onTrackSelectionParametersChanged(
                androidx.media3.common.TrackSelectionParameters parameters) {
            // Any change to the selection parameters starts language capture from then on.
            tracksChangedByUser = true;
        }

        @Override
        public void onRenderedFirstFrame() {
            // Logs once per source, and only in debuggable builds.
            if (firstFrameLogged || !debuggable) return;
            firstFrameLogged = true;
            long now = SystemClock.elapsedRealtime();
            long toFrame = now - sourceStartedAt;
            // The total since play() is only included while playCalledAt is still set.
            String total = playCalledAt > 0 ? (now - playCalledAt)
                    + " ms desde play()" : "";
            // Cleared so later channels report only their own load time.
            playCalledAt = 0; // solo cuenta el primer canal de la sesión
            Log.i(TAG, "primer fotograma: " + toFrame + " ms desde la carga " + total
                    + " · " + playingEntry.url);
        }
    }

    /** Ítem del playlist o la entrada simple. {@code type} guía la elección del pipeline. */
    private static final class Entry {
        /**
         * May be null; used as given for parsing and matching.
         */
        final String url;
        final String title;
        final String subtitle;
        final String type;

        Entry(String url, String title, String subtitle, String type) {
            this.url = url;
            // Only the title is defaulted; subtitle and type keep null, which readers treat as
            // absent.
            this.title = title != null ? title : "";
            this.subtitle = subtitle;
            this.type = type;
        }
    }

    /**
     * Mantiene los reintentos pero no reintenta los HTTP 4xx, salvo 408 y 429.
     */
    private static final class FailFastLoadErrorPolicy extends DefaultLoadErrorHandlingPolicy {
        /**
         * The count is the minimum number of retries the default policy allows each loadable.
         */
        FailFastLoadErrorPolicy(int minLoadableRetryCount) {
            super(minLoadableRetryCount);
        }

        @Override
        public long getRetryDelayMsFor(LoadErrorInfo loadErrorInfo) {
            // Returning TIME_UNSET ends retries for this load, so for example a 404 fails at once
            // while 408, 429 and 5xx statuses keep the default delay.
            if (loadErrorInfo.exception instanceof HttpDataSource.InvalidResponseCodeException) {
                int code = ((HttpDataSource.InvalidResponseCodeException) loadErrorInfo.exception).responseCode;
                if (code >= 400 && code < 500 && code != 408 && code != 429) return C.TIME_UNSET;
            }
            return super.getRetryDelayMsFor(loadErrorInfo);
        }
    }
}
