package app.landetro.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;

/**
 * Tras actualizarse el propio APK, borra la copia descargada y vuelve a
 * abrir la app.
 */
public class UpdatedReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Only the replacement of this app's own package is handled.
        if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;
        // se borra la copia descargada del APK
        new File(new File(context.getCacheDir(), "update"), "LandeTro.apk").delete();

        // Se reabre la app salvo que ya hubiera marca y la autoactualización
        // se lanzara hace más de media hora.
        SharedPreferences prefs =
            context.getSharedPreferences(AppUpdatePlugin.PREFS, Context.MODE_PRIVATE);
        long launchedAt = prefs.getLong(AppUpdatePlugin.PREF_SELF_AT, 0L);
        boolean marks = prefs.getBoolean("marks", false);
        // With selfUpdateAt removed, a later event reads 0, the 30-minute window is always
        // exceeded, and the app is not reopened.
        prefs.edit().remove(AppUpdatePlugin.PREF_SELF_AT).putBoolean("marks", true).apply();
        // The first event ever, when marks is false, always reopens the app. Thirty minutes is
        // 1,800,000 ms.
        if (marks && System.currentTimeMillis() - launchedAt > 30L * 60L * 1000L) return;

        Intent reopen = new Intent(context, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Failing to start the activity is ignored.
        try { context.startActivity(reopen); } catch (RuntimeException ignored) { }
    }
}
