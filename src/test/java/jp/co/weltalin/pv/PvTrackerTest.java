/*
 * Robolectric tests for PvTracker's page views, sent either to a local PageViewServer or to a
 * one-off HttpServer that answers with a chosen status and body. Before each test, restart clears
 * the process-wide statics, AdRequestTask.host is pointed at the server, and a fresh Listener is
 * attached. Each test sends through send and then calls listener.await, because the answer arrives
 * off the main thread. Only after that does it check the server's recorded page views, the
 * reported error and the tracker's session id.
 */
package jp.co.weltalin.pv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import jp.co.weltalin.android.yssens.YSSensPvRequest;
import jp.co.weltalin.android.yssens.YSmartSensorTest;
import jp.co.weltalin.pv.lib.AdRequestTask;
import jp.co.weltalin.pv.lib.BCookieManager;
import jp.co.weltalin.pv.server.PageViewServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PvTrackerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private PageViewServer server;
    private HttpServer faulty;
    private PvTracker tracker;
    private Listener listener;

    /**
     * requestStart only counts; success and failure both release the latch, so await returns on
     * either outcome.
     */
    static class Listener implements PvRequestListener {
        int starts;
        boolean succeeded;
        PvError error;
        CountDownLatch done = new CountDownLatch(1);

        @Override public void requestStart() { starts++; }
        @Override public void requestSuccess() { succeeded = true; done.countDown(); }
        @Override public void requestFailed(PvError e) { error = e; done.countDown(); }

        void await() throws InterruptedException {
            assertTrue(done.await(10, TimeUnit.SECONDS));
            // Swapping in a fresh latch lets the next send be awaited; a spent latch would let a
            // later await return at once, before that answer arrived.
            done = new CountDownLatch(1);
        }
    }

    /** A new process: no tracker yet, and no B cookie got in it. */
    static void restart() throws Exception {
        // With these statics nulled by reflection, the next getInstance builds a new tracker, and
        // any kept cookie must come from storage rather than memory.
        YSmartSensorTest.setStatic(PvTracker.class, "instance", null);
        YSmartSensorTest.setStatic(BCookieManager.class, "deviceBcookie", null);
    }

    @Before
    public void setUp() throws Exception {
        // PvTracker and the device's B cookie are process-wide: each test starts from a new process.
        restart();
        server = new PageViewServer();
        // Sends go to the local server until answerWith or a test changes the host.
        AdRequestTask.host = server.getAddress();
        tracker = PvTracker.getInstance();
        listener = new Listener();
        tracker.setListener(listener);
    }

    @After
    public void tearDown() {
        server.stop();
        if (faulty != null) {
            faulty.stop(0);
        }
    }

    private void send(String itemId, boolean doThrottle, boolean debug) {
        tracker.sendPageView(context, itemId, "premium", doThrottle, debug);
        // Running the main looper's queued tasks lets a test check listener.starts as soon as send
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void answerWith(int status, String body) throws Exception {
        // Port 0 lets the system pick a free loopback port; each call replaces faulty, and
        // tearDown stops only the last one.
        faulty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        faulty.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The declared length matches the body, for example 8 bytes for "not json".
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        faulty.start();
        // From here on, every send reaches this server instead of the PageViewServer.
        AdRequestTask.host = "127.0.0.1:" + faulty.getAddress().getPort();
    }

    @Test
    public void pageViewReachesTheServerAndKeepsItsCookie() throws Exception {
        // There is no session id until a page view has succeeded.
        assertNull(tracker.getSessionId());
        send("top", false, false);
        assertEquals(1, listener.starts);
        listener.await();
        assertTrue(listener.succeeded);

        assertEquals(1, server.getPageViews().size());
        PageViewServer.PageView pv = server.getPageViews().get(0);
        // The tracker adds spaceid and title to the item id ("top" as url) and extra ("premium");
        // debug false is sent as "0".
        assertEquals(Map.of("spaceid", "20259", "title", "pv", "url", "top", "extra", "premium",
                "debug", "0"), pv.params);
        assertEquals(tracker.getDeviceId(), pv.userAgent);
        assertTrue(pv.userAgent.startsWith(context.getPackageName()));
        // The first request carries no cookie; the cookie the server returns becomes the session
        // id.
        assertNull(pv.sentBcookie);
        assertNotNull(pv.bcookie);
        assertEquals(pv.bcookie, tracker.getSessionId());
        assertTrue(ShadowLog.getLogsForTag("PvLog").isEmpty());
    }

    @Test
    public void laterPageViewsSendAndKeepTheDevicesCookie() throws Exception {
        send("top", false, false);
        listener.await();
        send("stage", false, false);
        listener.await();
        PageViewServer.PageView second = server.getPageViews().get(1);
        // The second request carries the first response's cookie, and the server answers with that
        // same cookie.
        assertEquals(server.getPageViews().get(0).bcookie, second.sentBcookie);
        assertEquals(second.sentBcookie, second.bcookie);
        assertEquals(second.bcookie, tracker.getSessionId());
    }

    @Test
    public void throttledSendWithinFiveSecondsIsDropped() throws Exception {
        send("a", true, false);
        // Sent right after "a" with throttling on, "b" is dropped before requestStart, so starts
        // stays at 1.
        send("b", true, false);
        assertEquals(1, listener.starts);
        listener.await();
        // Throttling is off for "c", so it goes out regardless, giving 2 starts and 2 recorded
        // page views.
        send("c", false, false);
        assertEquals(2, listener.starts);
        listener.await();
        assertEquals(2, server.getPageViews().size());
        assertEquals("c", server.getPageViews().get(1).params.get("url"));
    }

    @Test
    public void serverErrorFailsWithItsStatus() throws Exception {
        answerWith(503, "busy");
        send("top", false, true);
        listener.await();
        assertFalse(listener.succeeded);
        assertEquals(PvError.HTTP_ERROR, listener.error.getErrorCode());
        assertEquals(503, listener.error.getHttpStatusCode());
        // A failed request sets no session id.
        assertNull(tracker.getSessionId());
        assertFalse(ShadowLog.getLogsForTag("PvLog").isEmpty());
    }

    @Test
    public void unreachableServerAndUnparsableAnswerFail() throws Exception {
        // With the server stopped the connection fails, so there is no HTTP status and -1 is
        // reported.
        server.stop();
        send("top", false, false);
        listener.await();
        assertEquals(PvError.AAG_REQUEST_ERROR, listener.error.getErrorCode());
        assertEquals(-1, listener.error.getHttpStatusCode());

        // A 200 status with a body that is not JSON still fails, this time as a parse error.
        answerWith(200, "not json");
        send("top", false, false);
        listener.await();
        assertEquals(PvError.RESPONSE_JSON_PARSE_ERROR, listener.error.getErrorCode());
        assertFalse(listener.succeeded);
    }

    @Test
    public void cookieKeptByResumeIsReadBackAndSentAfterARestart() throws Exception {
        send("top", false, false);
        listener.await();
        String bcookie = tracker.getSessionId();
        assertNull(tracker.getAppInfo(context));

        // pause stops the sync, resume starts it
        tracker.pause(context);
        assertNull(tracker.getAppInfo(context));
        tracker.resume(context);
        // Only after resume does getAppInfo return the cookie from the first page view.
        assertEquals(bcookie, tracker.getAppInfo(context));
        tracker.pause(context);

        // after a restart, the first page view sends the kept cookie
        restart();
        tracker = PvTracker.getInstance();
        tracker.setListener(listener);
        send("top", false, false);
        listener.await();
        assertEquals(bcookie, server.getPageViews().get(1).sentBcookie);
    }

    @Test
    public void ysSensPvRequestStartsAndStopsTheCookieSync() throws Exception {
        YSSensPvRequest request = new YSSensPvRequest(context);
        send("top", false, false);
        listener.await();
        request.stopBcookieSync();
        assertNull(tracker.getAppInfo(context));
        request.startBcookieSync();
        assertEquals(tracker.getSessionId(), tracker.getAppInfo(context));
    }
}
