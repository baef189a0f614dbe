/*
 * Builds a form-encoded POST to host's /pv path from the constructor's fields and sends it on an
 * HTTP client made for this run only. It then checks the answer in a fixed order: transport,
 * status, cookies, body. Each failure goes through fail and returns at once, so the listener hears
 * one outcome at most. The B cookie is read before the send through BCookieManager's process-wide
 * value, and after a 200 it is written to the given session, which is how a cookie from one task
 * reaches the next task's request.
 */
package jp.co.weltalin.pv.lib;

import android.content.Context;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.weltalin.pv.PvError;
import jp.co.weltalin.pv.PvRequestListener;

/**
 * Sends one page view to the page-view server with the device's last B cookie, keeps the B cookie
 * that the server sets in the session, and ends in requestSuccess or requestFailed on the
 * listener, if there is one.
 */
public class AdRequestTask implements Runnable {

    /**
     * The page-view server, "host" or "host:port".
     */
    public static String host = "pv.example";

    /**
     * The same name is used for the outgoing Cookie header and for picking cookies out of
     * Set-Cookie answers.
     */
    static final String BCOOKIE_NAME = "B";

    private final Context context;
    private final String spaceId;
    private final String title;
    private final String url;
    private final String extra;
    private final boolean debug;
    private final BCookieManager session;
    private final UserAgentProvider userAgentProvider;
    private final PvRequestListener listener;

    /**
     * Only stores its arguments; nothing is sent until run is called, on whatever thread runs it.
     */
    public AdRequestTask(final Context context, final String spaceId, final String title,
            final String url, final String extra, final boolean debug,
            final BCookieManager session, final UserAgentProvider userAgentProvider,
            final PvRequestListener listener) {
        this.context = context;
        this.spaceId = spaceId;
        this.title = title;
        this.url = url;
        this.extra = extra;
        this.debug = debug;
        this.session = session;
        this.userAgentProvider = userAgentProvider;
        this.listener = listener;
    }

    @Override
    public void run() {
        // host is read when the task runs, not when it is built, so a change to the static field
        // also affects tasks that are built but not yet run.
        final HttpPost post = new HttpPost("http://" + host + "/pv");
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("spaceid", spaceId));
        params.add(new BasicNameValuePair("title", title));
        params.add(new BasicNameValuePair("url", url));
        params.add(new BasicNameValuePair("extra", extra));
        // debug goes to the server as "1" or "0".
        params.add(new BasicNameValuePair("debug", debug ? "1" : "0"));
        try {
            post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            fail(new PvError(PvError.UNSUPPORTED_ENCODING_ERROR, e.toString()));
            return;
        }
        post.setHeader("User-Agent", userAgentProvider.getUserAgent());
        // The cookie comes from BCookieManager's device-wide value, which falls back to stored
        // preferences, and not from this task's session. A cookie that another session received is
        // therefore still sent.
        final String bcookie = BCookieManager.lastBcookie(context);
        // With no cookie yet, the Cookie header is left out rather than sent empty.
        if (bcookie != null) {
            post.setHeader("Cookie", BCOOKIE_NAME + "=" + bcookie);
        }
        PvLog.d("page view: " + post.getURI() + " " + params);

        final HttpParams httpParameters = new BasicHttpParams();
        // Both the connect wait and each socket read give up after 10 seconds. A timeout is an
        // IOException and so ends as AAG_REQUEST_ERROR.
        HttpConnectionParams.setSoTimeout(httpParameters, 10 * 1000);
        HttpConnectionParams.setConnectionTimeout(httpParameters, 10 * 1000);
        final DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
        final HttpResponse response;
        final String body;
        try {
            // The body is read inside the try so that the shutdown in finally runs only after the
            // whole entity has been consumed.
            response = httpClient.execute(post);
            body = EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (IOException e) {
            fail(new PvError(PvError.AAG_REQUEST_ERROR, e.toString()));
            return;
        } finally {
            // The client belongs to this run alone, so its connections are released here on
            // success and on failure alike.
            httpClient.getConnectionManager().shutdown();
        }

        final int status = response.getStatusLine().getStatusCode();
        PvLog.d("page view answer: " + status + " " + body);
        // Any status other than 200 is a failure, including other 2xx codes. The status travels in
        // the PvError, and cookies from such an answer are not kept.
        if (status != HttpStatus.SC_OK) {
            fail(new PvError(PvError.HTTP_ERROR, "HTTP status " + status, status));
            return;
        }
        // One Set-Cookie header may hold several cookies. Each one named B replaces the session's
        // cookie, so the last one wins. setBcookie also updates the device-wide value and, while
        // the session syncs, the stored copy.
        for (Header header : response.getHeaders("Set-Cookie")) {
            for (HttpCookie cookie : HttpCookie.parse(header.getValue())) {
                if (BCOOKIE_NAME.equals(cookie.getName())) {
                    session.setBcookie(cookie.getValue());
                }
            }
        }
        // The body is parsed only to check that it is a JSON object; its contents are not used.
        // The cookie has already been kept by this point, so a bad body still updates it while the
        // run reports failure.
        try {
            new JSONObject(body);
        } catch (JSONException e) {
            fail(new PvError(PvError.RESPONSE_JSON_PARSE_ERROR, e.toString()));
            return;
        }
        if (listener != null) {
            listener.requestSuccess();
        }
    }

    /**
     * PvLog prints only while debug output is on; the listener is told whether or not anything is
     * printed.
     */
    private void fail(final PvError error) {
        PvLog.e("page view failed: " + error.getErrorCode() + " " + error.getErrorMessage());
        if (listener != null) {
            listener.requestFailed(error);
        }
    }
}
