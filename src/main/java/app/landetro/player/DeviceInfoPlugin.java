package app.landetro.player;

import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Devuelve al JS el identificador del dispositivo (ANDROID_ID, o cadena
 * vacía si no está disponible) y un nombre legible del modelo formado por
 * fabricante y modelo.
 */
@CapacitorPlugin(name = "DeviceInfo")
public class DeviceInfoPlugin extends Plugin {

    @PluginMethod
    public void get(PluginCall call) {
        String id = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        String device = buildDeviceName();
        JSObject result = new JSObject();
        result.put("id", id != null ? id : "");
        result.put("model", device);
        call.resolve(result);
    }

    private String buildDeviceName() {
        // Null fields become empty strings. An empty manufacturer makes the prefix check below
        // always true, so the model is returned alone.
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
        String model = Build.MODEL == null ? "" : Build.MODEL.trim();
        // Algunos modelos ya traen el fabricante incluido (p. ej. "samsung SM-A725F")
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        }
        // For example, "Google" and "Pixel 7" give "Google Pixel 7"; trim drops the stray space
        // when either part is empty.
        return (manufacturer + " " + model).trim();
    }
}
