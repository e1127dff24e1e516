// Stand-in for the HTTPS endpoints the code names: the game's server and its whitelist (GameApi),
// and the interstitial config, push register, event statistics, analytics receivers and Graph
// apprequests (OtherServices). One HTTPS server on 127.0.0.1:443 routes by the Host header; a
// second one on 127.0.0.1:8991 is the ThinkingData receiver. The names reach 127.0.0.1 through
// stubs/hosts (-Djdk.net.hosts.file); the certificate is the one the build makes.
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GameServerStub {

    private static boolean m_Started = false;

    /**
     * Starts both servers once; later calls return at once. When port 443 is already bound (started
     * from another class loader of this JVM, or by another process) it counts as running. Call it after
     * Robolectric's setup (from @Before), so the TLS engine comes from the provider in use then.
     */
    public static synchronized void start() {
        if (m_Started) {
            return;
        }
        try {
            SSLContext sslContext = sslContext();
            GameApi.load();
            OtherServices.load();
            serve(443, sslContext, GameServerStub::route);
            serve(8991, sslContext, OtherServices::thinkingData);
        } catch (BindException e) {
            // Already running.
        } catch (Exception e) {
            throw new IllegalStateException("stub server did not start: " + e, e);
        }
        m_Started = true;
    }

    private static void route(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        switch (host) {
            case "localhost":
            case "server1.gamehost.example":
            case "server2.gamehost.example":
                GameApi.handle(exchange);
                break;
            case "config.example":
                OtherServices.interstitialConfig(exchange);
                break;
            case "push.example":
                OtherServices.push(exchange);
                break;
            case "stats.example":
                OtherServices.statistics(exchange);
                break;
            case "verify.events-receiver.example":
                OtherServices.verifyReceiver(exchange);
                break;
            case "graph.facebook.com":
                OtherServices.graph(exchange);
                break;
            default:
                reply(exchange, 404, json("message", "unknown host " + host));
        }
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-server.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        // Robolectric installs Conscrypt as the first provider, and the JDK's own TLS server engine
        // then fails; Conscrypt's works.
        SSLContext context = Security.getProvider("Conscrypt") != null
                ? SSLContext.getInstance("TLS", "Conscrypt")
                : SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private interface Endpoint {
        void handle(HttpExchange exchange) throws Exception;
    }

    private static void serve(int port, SSLContext sslContext, Endpoint endpoint) throws IOException, InterruptedException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-server-" + port);
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        HttpHandler handler = exchange -> {
            try {
                endpoint.handle(exchange);
            } catch (Exception e) {
                reply(exchange, 500, json("message", e.toString()));
            } finally {
                exchange.close();
            }
        };
        server.createContext("/", handler);
        // The server's dispatcher thread takes the daemon flag of the thread that starts it; a
        // daemon one lets the JVM end when the tests or the example are done.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    // Helpers shared by the endpoints.

    static String dataFile(String name) throws IOException {
        return new String(Files.readAllBytes(Paths.get(System.getProperty("stub.data.dir", "stubs"), name)), StandardCharsets.UTF_8);
    }

    static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The body as a JSON object, or null when it is not one. */
    static JSONObject bodyObject(HttpExchange exchange) throws IOException {
        try {
            return JSON.parseObject(body(exchange));
        } catch (Exception e) {
            return null;
        }
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    static JSONObject json(Object... keysAndValues) {
        JSONObject object = new JSONObject(true);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }

    /** Sends a JSON value, or a String as it stands. */
    static void reply(HttpExchange exchange, int status, Object body) throws IOException {
        boolean text = body instanceof String;
        byte[] bytes = (text ? (String) body : JSON.toJSONString(body)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", text ? "text/plain; charset=utf-8" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
