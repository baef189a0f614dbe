/*
 * Tests YSSensBucket.requestTestID, which asks a BucketServer for the test id tied to the B cookie
 * from a page view and keeps that id. Each test resets the sensor and PvTracker singletons and
 * points the static BucketImpl.host and AdRequestTask.host at new servers. The sensor must then be
 * started, and pageView supplies a B cookie, before the bucket is asked. The returned codes tell
 * whether the id was updated or kept, or left empty. On failure they say why: sensor not started,
 * invalid option, no B cookie, request error, or offline.
 */
package jp.co.weltalin.android.yssens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import jp.co.weltalin.android.yssens.server.BucketServer;
import jp.co.weltalin.pv.PvTracker;
import jp.co.weltalin.pv.lib.AdRequestTask;
import jp.co.weltalin.pv.server.PageViewServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class YSSensBucketTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final YSSensBucket bucket = new YSSensBucket();
    private BucketServer server;
    private PageViewServer pageViews;

    @Before
    public void setUp() throws Exception {
        // The sensor's and the page-view library's singletons outlive a test: each test starts from new ones.
        YSmartSensorTest.resetSensor();
        YSmartSensorTest.setStatic(PvTracker.class, "instance", null);
        server = new BucketServer();
        // Both hosts are static, so each test repoints them at its own servers.
        BucketImpl.host = server.getAddress();
        pageViews = new PageViewServer();
        AdRequestTask.host = pageViews.getAddress();
    }

    @After
    public void tearDown() {
        server.stop();
        pageViews.stop();
        // Interrupts the upload threads the started sensor left running.
        YSmartSensorTest.stopUploads();
    }

    private void start() {
        Properties config = new Properties();
        // Only secure transport is set, turned off; start must return true.
        config.setProperty(YSmartSensor.CONFIG_KEY_SECURE_TRANSPORT, "0");
        assertTrue(YSmartSensor.getInstance().start(context, config));
    }

    /** Sends a page view; the page-view server's B cookie comes back. */
    static String pageView(Context context) throws InterruptedException {
        YSSensPvRequest request = new YSSensPvRequest(context);
        // The latch counts down only on success, so a failed page view fails the test after the
        // 10-second wait.
        CountDownLatch done = new CountDownLatch(1);
        request.setYSSensPvRequestListener(new YSSensPvRequestListener() {
            @Override public void requestStart() { }
            @Override public void requestSuccess() { done.countDown(); }
            @Override public void requestFail(YSSensPvRequestErrorInfo error) { }
        });
        request.pvRequest("top", "party");
        // Idling the main looper runs the request's main-thread work before the wait.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return request.getBcookie();
    }

    private static Properties options(String key, String value) {
        Properties options = new Properties();
        options.setProperty(key, value);
        return options;
    }

    private void goOffline() {
        // With no active network, the bucket treats the device as offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void theServersTestIdForTheBCookieIsKept() throws Exception {
        start();
        String bcookie = pageView(context);
        assertEquals(YSSensBucket.updateWithSuccess, bucket.requestTestID());
        // The id is stored too: a new YSSensBucket reads the same one.
        assertEquals(BucketServer.testIdFor(bcookie), bucket.getTestID());
        assertEquals(BucketServer.testIdFor(bcookie), new YSSensBucket().getTestID());
    }

    @Test
    public void noRequestBeforeStartOrWithAnOptionThatIsNoNumber() throws Exception {
        // Before start, the code is YSmartSensorNotStarted and the id stays empty.
        assertEquals(YSSensBucket.YSmartSensorNotStarted, bucket.requestTestID());
        assertEquals("", bucket.getTestID());
        start();
        pageView(context);
        // An interval that is not a number and a negative timeout both give invalidOption, and
        // nothing is stored.
        assertEquals(YSSensBucket.invalidOption,
                bucket.requestTestID(options(YSSensBucket.CONFIG_KEY_INTERVAL_IN_HOUR, "daily")));
        assertEquals(YSSensBucket.invalidOption,
                bucket.requestTestID(options(YSSensBucket.CONFIG_KEY_TIMEOUT_IN_SEC, "-5")));
        assertEquals("", bucket.getTestID());
    }

    @Test
    public void failuresWithNoIdKeptLeaveItEmpty() throws Exception {
        start();
        // With no page view sent, there is no B cookie yet.
        assertEquals(YSSensBucket.emptyWithFailureNoBCookie, bucket.requestTestID());
        pageView(context);
        // With the bucket server stopped, the request fails within the 2-second timeout.
        server.stop();
        assertEquals(YSSensBucket.emptyWithFailureRequestError,
                bucket.requestTestID(options(YSSensBucket.CONFIG_KEY_TIMEOUT_IN_SEC, "2")));
        goOffline();
        // The server is also down here, yet the code is the offline one.
        assertEquals(YSSensBucket.emptyWithFailureOffline, bucket.requestTestID());
        assertEquals("", bucket.getTestID());
    }

    @Test
    public void aKeptIdHoldsThroughTheIntervalAndThroughFailures() throws Exception {
        start();
        String testId = BucketServer.testIdFor(pageView(context));
        assertEquals(YSSensBucket.updateWithSuccess, bucket.requestTestID());
        server.stop();
        // Within the interval (24 hours unless set) the server is not asked.
        assertEquals(YSSensBucket.keepWithSuccess, bucket.requestTestID());

        // An interval of 0 hours makes every call ask the server, so each failure shows.
        Properties always = options(YSSensBucket.CONFIG_KEY_INTERVAL_IN_HOUR, "0");
        assertEquals(YSSensBucket.keepWithFailureRequestError, bucket.requestTestID(always));
        goOffline();
        assertEquals(YSSensBucket.keepWithFailureOffline, bucket.requestTestID(always));
        // Clearing the PvTracker singleton leaves no B cookie.
        YSmartSensorTest.setStatic(PvTracker.class, "instance", null);
        assertEquals(YSSensBucket.keepWithFailureNoBCookie, bucket.requestTestID(always));
        // Every failure kept the id from the earlier success.
        assertEquals(testId, bucket.getTestID());
    }
}
