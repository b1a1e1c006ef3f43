package app.landetro.player;

import android.graphics.Color;
import android.os.Bundle;

import app.landetro.player.player.NativePlayerPlugin;

import com.getcapacitor.BridgeActivity;

/**
 * Activity con el runtime de Capacitor: muestra la webview y registra
 * nuestros plugins nativos propios para que el JS pueda llamarlos.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate(), where the bridge is built; otherwise
        // JS cannot reach them.
        registerPlugin(NativePlayerPlugin.class);
        registerPlugin(DeviceInfoPlugin.class);
        registerPlugin(AppUpdatePlugin.class);
        registerPlugin(CrashReporter.class);
        registerPlugin(FileFetchPlugin.class);
        registerPlugin(LiveUpdatePlugin.class);
        // Runs before the bridge is built, so Capacitor serves the web package it settles on.
        LiveUpdatePlugin.beforeBridge(this);
        CrashReporter.install(this);
        super.onCreate(savedInstanceState);

        // Fondo oscuro para que la webview no se vea blanca mientras
        // se pinta la UI.
        getBridge().getWebView().setBackgroundColor(Color.parseColor("#0B0B10"));

        // Limitar la ampliación que aplica WebView según el "Tamaño de
        // texto" de Ajustes de Android a un máximo del 115 %.
        float systemFontScale = getResources().getConfiguration().fontScale;
        // A font scale of 1.3 gives 115, and 0.85 gives 85. Smaller scales pass through unchanged.
        int cappedZoom = Math.round(Math.min(systemFontScale, 1.15f) * 100);
        getBridge().getWebView().getSettings().setTextZoom(cappedZoom);
    }
}
