package app.landetro.player;

import com.getcapacitor.PluginCall;

import java.net.HttpURLConnection;
import java.util.concurrent.Future;

/**
 * Una descarga de FileFetch en curso. La comparten el hilo del plugin (cancel) y el worker que
 * descarga, por eso todos los campos son volatile.
 */
final class f_2 {
    /** Conexión del salto actual; cancel la corta. */
    volatile HttpURLConnection a;
    /** Tarea del worker. */
    volatile Future<?> b;
    /** El cliente la canceló. */
    volatile boolean c;
    /** El worker ya empezó. */
    volatile boolean d;
    /** La llamada de get, a la que se responde. */
    volatile PluginCall e;
}
