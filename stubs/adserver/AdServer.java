/*
 * Stand-in for the GG SDK's ad service (not part of this project): a plain HTTP server on
 * loopback, at the port of the setting ggsdk.api.base, that accepts feedback and serves the ad
 * answers (data/*.json, "{base}" standing for its own address) and images (img/) beside it.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class AdServer {
    /** The feedback received, one map of form fields each. */
    public final List<Map<String, String>> feedback = Collections.synchronizedList(new ArrayList<>());
    /** The answer of each ad endpoint (/ad/icon, /ad/interstitial, /ad/folder, /ad/splash). */
    public final Map<String, String> answers = new ConcurrentHashMap<>();
    /** How long each ad answer is held back. */
    public volatile long delayMillis;
    private static final Path FILES = Paths.get("stubs", "adserver");
    private final HttpServer server;

    public AdServer() throws IOException {
        String base = System.getProperty("ggsdk.api.base");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(base).getPort()), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/feedback", this::feedback);
        server.createContext("/ad/", this::ad);
        server.createContext("/img/", this::image);
        for (String type : new String[]{"icon", "interstitial", "folder", "splash"}) {
            String data = Files.readString(FILES.resolve("data").resolve(type + ".json")).replace("{base}", base);
            answers.put("/ad/" + type, "{\"code\":0,\"reason\":\"ok\",\"data\":" + data + "}");
        }
        server.start();
    }

    private void ad(HttpExchange exchange) throws IOException {
        try {
            Thread.sleep(delayMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        String answer = answers.get(exchange.getRequestURI().getPath());
        if (answer == null) {
            answer(exchange, 404, "{\"code\":404,\"reason\":\"no such ad\"}");
        } else {
            answer(exchange, 200, answer);
        }
    }

    private void image(HttpExchange exchange) throws IOException {
        Path file = FILES.resolve("img").resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName());
        if (Files.isRegularFile(file)) {
            send(exchange, 200, "image/png", Files.readAllBytes(file));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return fields;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private void feedback(HttpExchange exchange) throws IOException {
        Map<String, String> fields = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!fields.containsKey("packageName") || !fields.containsKey("content")) {
            answer(exchange, 200, "{\"code\":400,\"reason\":\"packageName and content are required\"}");
        } else {
            feedback.add(fields);
            answer(exchange, 200, "{\"code\":0,\"reason\":\"ok\"}");
        }
    }

    static void answer(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
