package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Replacement for the app's server and its push server, which can't be had here: a small
 * HTTPS server on this machine (port 444, the host name mapped to loopback by stubs/hosts) that
 * keeps what it is sent in memory ({@link Db}) and answers from it in the app's envelope
 * {"Response": 1|0, "Msg": text, "Data": payload}. Each area registers its endpoints.
 */
public class StubServer {
    public static final String HOST = "api.rental-app.example";
    public static final int PORT = 444;
    public static final String BASE_URL = "https://" + HOST + ":" + PORT + "/";
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static StubServer running;
    /** The link of the verification mail, opened from the mail rather than called by the app. */
    private static final String EMAIL_LINK = key("api/Subscriber/VerifyEmail");

    private final Map<String, Endpoint> routes = new LinkedHashMap<>();
    private HttpsServer server;

    /** One endpoint: returns the payload, or throws {@link ApiError} for a failure envelope. */
    public interface Endpoint {
        Object handle(Request request) throws ApiError;
    }

    public StubServer() {
        GeneralApi.register(this);
        AccountApi.register(this);
        ItemsApi.register(this);
        ItemDetailsApi.register(this);
        ListingApi.register(this);
        RentApi.register(this);
        MessagesApi.register(this);
        NotificationsApi.register(this);
        PushApi.register(this);
    }

    /** Registers an endpoint; paths are matched without case, with or without a leading slash. */
    public void route(String path, Endpoint endpoint) {
        routes.put(key(path), endpoint);
    }

    private static String key(String path) {
        return path.replaceAll("^/+", "").toLowerCase(Locale.ROOT);
    }

    /**
     * Starts the server, or starts listening again where another Robolectric sandbox's copy took
     * the port, and returns it; the data is kept until {@link Db#reset()}.
     */
    public static synchronized StubServer start() throws Exception {
        if (running == null) {
            running = new StubServer();
        }
        if (running.server == null || System.getProperties().get(HOST) != running.server) {
            running.listen(System.getProperty("stub.ip", "127.0.0.1"));
        }
        return running;
    }

    private void listen(String ip) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-server/server.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Robolectric loads this class again for each of its sandboxes; the server that an
        // earlier copy started is kept among the JVM's properties and stopped before binding again.
        Object earlier = System.getProperties().get(HOST);
        if (earlier instanceof HttpServer) {
            ((HttpServer) earlier).stop(0);
        }
        server = HttpsServer.create(new InetSocketAddress(ip, PORT), 50);
        System.getProperties().put(HOST, server);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        Db.log("listening on " + ip + ":" + PORT + " as " + HOST);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/files/")) {
                byte[] file = Db.file(path.substring("/files/".length()));
                if (file == null) {
                    send(exchange, 404, "application/octet-stream", new byte[0]);
                } else {
                    send(exchange, 200, Db.contentType(path), file);
                }
                return;
            }
            Request request = new Request(exchange);
            Endpoint endpoint = routes.get(key(path));
            Map<String, Object> envelope = new LinkedHashMap<>();
            if (endpoint == null) {
                Db.log("no endpoint " + exchange.getRequestMethod() + " " + path);
                send(exchange, 404, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            try {
                // Every call of the app carries its API key; the push server's calls and the
                // emailed verification link don't.
                if (!key(path).startsWith("push/") && !key(path).equals(EMAIL_LINK)) {
                    Db.checkApiToken(request);
                }
                Object data;
                synchronized (Db.class) {
                    data = endpoint.handle(request);
                }
                String message = "Success";
                if (data instanceof Reply && ((Reply) data).bare) {
                    String body = GSON.toJson(((Reply) data).data);
                    Db.log(exchange.getRequestMethod() + " " + path + " -> " + body);
                    send(exchange, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
                    return;
                }
                if (data instanceof Reply) {
                    message = ((Reply) data).message;
                    data = ((Reply) data).data;
                }
                envelope.put("Response", 1);
                envelope.put("Msg", message);
                envelope.put("Data", data);
            } catch (ApiError e) {
                envelope.put("Response", 0);
                envelope.put("Msg", e.getMessage());
                envelope.put("Data", null);
            }
            String json = GSON.toJson(envelope);
            Db.log(exchange.getRequestMethod() + " " + path + " -> " + (json.length() > 300 ? json.substring(0, 300) + "..." : json));
            send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            Db.log("error in " + path + ": " + e);
            e.printStackTrace();
            send(exchange, 500, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs the server alone until the process is stopped. */
    public static void main(String[] args) throws Exception {
        start();
        Db.seed();
        Thread.currentThread().join();
    }
}
