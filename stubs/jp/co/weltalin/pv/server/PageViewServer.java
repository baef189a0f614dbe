// Stand-in for the page-view server that jp.co.weltalin.pv.lib.AdRequestTask posts to: the real
// one can't be had here. It runs in this JVM on 127.0.0.1, answers a page view (POST /pv, form
// parameters, spaceid required) with JSON, sets a B cookie (the one sent, else a new one) and
// records each page view it accepts.
package jp.co.weltalin.pv.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class PageViewServer {

    /** One page view as the server received it. */
    public static class PageView {
        public final Map<String, String> params;
        public final String userAgent;
        /** The B cookie that came with the request, or null. */
        public final String sentBcookie;
        /** The B cookie that the server set in its answer. */
        public final String bcookie;

        PageView(Map<String, String> params, String userAgent, String sentBcookie, String bcookie) {
            this.params = Collections.unmodifiableMap(params);
            this.userAgent = userAgent;
            this.sentBcookie = sentBcookie;
            this.bcookie = bcookie;
        }
    }

    private final HttpServer server;
    private final List<PageView> pageViews = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();

    /** Starts the server on 127.0.0.1 at a free port. */
    public PageViewServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/pv", this::handle);
        server.start();
    }

    /** "127.0.0.1:port", the value for AdRequestTask.host. */
    public String getAddress() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** The page views accepted so far, oldest first. */
    public List<PageView> getPageViews() {
        return pageViews;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        if (!"POST".equals(exchange.getRequestMethod()) || params.get("spaceid") == null
                || params.get("spaceid").isEmpty()) {
            answer(exchange, 400, "{\"status\":\"error\",\"message\":\"POST with spaceid expected\"}");
            return;
        }
        String sent = null;
        String cookieHeader = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookieHeader != null) {
            for (String part : cookieHeader.split(";")) {
                for (HttpCookie cookie : HttpCookie.parse(part.trim())) {
                    if ("B".equals(cookie.getName())) {
                        sent = cookie.getValue();
                    }
                }
            }
        }
        String bcookie = sent != null ? sent : Long.toHexString(random.nextLong() | Long.MIN_VALUE);
        pageViews.add(new PageView(params, exchange.getRequestHeaders().getFirst("User-Agent"), sent, bcookie));
        exchange.getResponseHeaders().add("Set-Cookie", "B=" + bcookie + "; Path=/; Max-Age=63072000");
        answer(exchange, 200, "{\"status\":\"ok\"}");
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
