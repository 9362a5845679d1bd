/*
 * Stand-in for the GG SDK's ad service (not part of this project): a plain HTTP server on
 * loopback, at the port of the setting ggsdk.api.base, that accepts feedback and serves the ad
 * answers and images from the data files beside it.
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdServer {
    /** The feedback received, one map of form fields each. */
    public final List<Map<String, String>> feedback = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    public AdServer() throws IOException {
        URI base = URI.create(System.getProperty("ggsdk.api.base"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", base.getPort()), 0);
        server.createContext("/feedback", this::feedback);
        server.start();
    }

    public void stop() {
        server.stop(0);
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
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "{\"code\":405,\"reason\":\"POST only\"}");
        } else if (!fields.containsKey("packageName") || !fields.containsKey("content")) {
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
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
