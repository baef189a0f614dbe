// Stand-in for the one-tap banner ad server, which can't be had here: a plain HTTP server
// (com.sun.net.httpserver) on 127.0.0.1 that serves the ad JSON, with the "smarttool" and
// "others" arrays that OnetapBannerAdInfoLoader reads, built from the ads added to it, and each
// ad's images. It counts the requests per path.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerAdServer {
    public static final String JSON_PATH = "/dl/android/v1/ad/onetap.json";

    private final HttpServer mServer;
    private final JSONObject mJson = new JSONObject();
    private final Map<String, byte[]> mImages = new ConcurrentHashMap<>();
    private final Map<String, Integer> mHits = new ConcurrentHashMap<>();

    public BannerAdServer() throws IOException {
        try {
            mJson.put("smarttool", new JSONArray()).put("others", new JSONArray());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    /**
     * Adds an ad to the array ("smarttool" or "others") with both its images (low and high) served
     * from /img/ (none when image is null); returns the entry, whose "optional" object the caller
     * may fill.
     */
    public synchronized JSONObject addAd(String array, String id, String packageName, int weight,
                                         String uri, byte[] image) throws JSONException {
        JSONObject imgUri = new JSONObject();
        for (String quality : new String[] {"low", "high"}) {
            String path = "/img/" + id + "_" + quality + ".png";
            if (image != null) {
                mImages.put(path, image);
            }
            imgUri.put(quality, url(path));
        }
        JSONObject ad = new JSONObject().put("id", id).put("packageName", packageName)
                .put("weight", weight).put("uri", uri).put("img_uri", imgUri)
                .put("optional", new JSONObject());
        mJson.getJSONArray(array).put(ad);
        return ad;
    }

    public int hits(String path) {
        return mHits.getOrDefault(path, 0);
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        mHits.merge(path, 1, Integer::sum);
        byte[] body;
        synchronized (this) {
            body = JSON_PATH.equals(path) ? mJson.toString().getBytes(StandardCharsets.UTF_8) : mImages.get(path);
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", JSON_PATH.equals(path) ? "application/json" : "image/png");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
