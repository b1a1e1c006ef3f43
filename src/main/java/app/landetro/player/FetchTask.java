package app.landetro.player;

import com.getcapacitor.PluginCall;

import java.net.HttpURLConnection;
import java.util.concurrent.Future;

/**
 * Una descarga de FileFetch en curso. La comparten el hilo del plugin (cancel) y el worker que
 * descarga, por eso todos los campos son volatile.
 */
final class FetchTask {
    /** Conexión del salto actual; cancel la corta. */
    volatile HttpURLConnection connection;
    /** Tarea del worker. */
    volatile Future<?> worker;
    /** El cliente la canceló. */
    volatile boolean cancelled;
    /** El worker ya empezó. */
    volatile boolean started;
    /** La llamada de get, a la que se responde. */
    volatile PluginCall call;
}
