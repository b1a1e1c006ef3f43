package app.landetro.player;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** Test helper: an HTTP (or HTTPS) server on 127.0.0.1 with routes set by the test. */
public final class Web implements AutoCloseable {
    private final HttpServer server;
    /**
     * These maps are concurrent because handler threads read them while the test thread adds
     * routes and reads counts.
     */
    private final Map<String, HttpHandler> routes = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

    private Web(HttpServer server) {
        this.server = server;
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The hit is counted before the route lookup, so unrouted paths that got a 404 are
            // counted too; getPath leaves out the query string.
            hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            HttpHandler route = routes.get(path);
            if (route == null) send(exchange, 404, "text/plain", "no".getBytes());
            else route.handle(exchange);
            exchange.close();
        });
        // A cached pool lets a slow handler run without holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static Web http() throws Exception {
        // Port 0 lets the OS pick a free port, which url reads back.
        return new Web(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
    }

    /** HTTPS with the test certificate (localhost.p12), which this JVM is made to trust. */
    public static Web https() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Web.class.getResourceAsStream("/localhost.p12")) {
            store.load(in, "testtest".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "testtest".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        // This replaces the process-wide default factory and stays in place after close.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        return new Web(server);
    }

    public String url(String path) {
        String scheme = server instanceof HttpsServer ? "https" : "http";
        return scheme + "://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public Web on(String path, HttpHandler handler) {
        routes.put(path, handler);
        return this;
    }

    public Web on(String path, int status, String type, byte[] body) {
        return on(path, exchange -> send(exchange, status, type, body));
    }

    public int hits(String path) {
        AtomicInteger count = hits.get(path);
        return count == null ? 0 : count.get();
    }

    public static void send(HttpExchange exchange, int status, String type, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells the server that no body follows, as for a 403 sent with an empty
        // array; a length of 0 would mean a chunked body.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * A WAV of μ-law silence lasting {@code ms}. Robolectric has no decoder for it, so the player
     * runs it on its own clock, which is Robolectric's and moves only as a test lets it.
     */
    public static byte[] wav(int ms) {
        // The header sets 8000 one-byte samples per second, which is 8 bytes per ms, so wav(1500)
        // holds 12000 data bytes after the 44-byte header.
        int data = 8 * ms;
        ByteBuffer wav = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes: the 36 remaining header bytes
        // plus the data.
        wav.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 7).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(data);
        while (wav.hasRemaining()) wav.put((byte) 0xFF);
        return wav.array();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
