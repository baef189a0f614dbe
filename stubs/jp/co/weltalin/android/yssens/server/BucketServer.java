// Stand-in for the bucket server that jp.co.weltalin.android.yssens.BucketImpl asks for a test id:
// the real one can't be had here. It runs in this JVM on 127.0.0.1 and answers GET /v1/bucket that
// carries a B cookie with {"testId": ...}, the bucket that the cookie falls in (testIdFor); a
// request without a B cookie gets 400.
package jp.co.weltalin.android.yssens.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpCookie;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.json.JSONObject;

public class BucketServer {

    /** How many buckets the B cookies are spread over. */
    public static final int BUCKETS = 100;

    private final HttpServer server;

    /** Starts the server on 127.0.0.1 at a free port. */
    public BucketServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/bucket", this::handle);
        server.start();
    }

    /** "127.0.0.1:port", the value for BucketImpl.host. */
    public String getAddress() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The test id of a B cookie: "bucket" and the cookie's bucket number, 0 to BUCKETS - 1. */
    public static String testIdFor(String bcookie) {
        return "bucket" + Math.floorMod(bcookie.hashCode(), BUCKETS);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String bcookie = null;
        String cookieHeader = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookieHeader != null) {
            for (String part : cookieHeader.split(";")) {
                for (HttpCookie cookie : HttpCookie.parse(part.trim())) {
                    if ("B".equals(cookie.getName()) && !cookie.getValue().isEmpty()) {
                        bcookie = cookie.getValue();
                    }
                }
            }
        }
        if (!"GET".equals(exchange.getRequestMethod()) || bcookie == null) {
            LogServer.answer(exchange, 400, "{\"error\":\"GET with a B cookie expected\"}");
            return;
        }
        LogServer.answer(exchange, 200, "{\"testId\":" + JSONObject.quote(testIdFor(bcookie)) + "}");
    }
}
