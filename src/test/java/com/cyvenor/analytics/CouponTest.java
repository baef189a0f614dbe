/*
 * Robolectric tests for Coupon's interstitial. Each test drives the static API against a running
 * activity, then checks which calls reach a recording listener and which refusals are logged.
 * Coupon does its work on a Worker thread, so the tests synchronize by queuing marker tasks
 * through waitForWorker. setUp clears Coupon's static fields by reflection, so each test starts as
 * if initialize had never run. The tests vary the order of setCouponListener, initialize, show and
 * dismiss.
 */
package com.cyvenor.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cyvenor.common.Worker;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CouponTest {
    private Activity activity;

    /** Waits until the coupon's worker thread has run every task queued so far, and those they queue. */
    public static void waitForWorker() throws Exception {
        // The worker is a static field of Coupon.Interstitial, read by reflection because the test
        // has no other access to it.
        Worker worker = (Worker) field(Coupon.Interstitial.class, "worker").get(null);
        // The first marker waits out the tasks queued so far. A task that queues another while it
        // runs may place it after that marker, so a second marker catches those too.
        for (int i = 0; i < 2; i++) {
            CountDownLatch done = new CountDownLatch(1);
            worker.enqueue(done::countDown);
            // A worker that stays blocked for 10 seconds fails the test here instead of hanging
            // it.
            assertTrue(done.await(10, TimeUnit.SECONDS));
        }
    }

    private static Field field(Class<?> type, String name) throws Exception {
        // getDeclaredField finds only fields declared on that exact class; setAccessible lets the
        // test read and write the private ones.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Records each call it gets, as "onShow" or "onDismiss(3)". */
    private static class Heard implements CouponListener {
        final List<String> calls = new ArrayList<>();

        @Override public void onDismiss(int method) { calls.add("onDismiss(" + method + ")"); }
        @Override public void onShow() { calls.add("onShow"); }
        @Override public void onTouch() { calls.add("onTouch"); }
        @Override public void onShowNotPossible(int reason) { calls.add("onShowNotPossible(" + reason + ")"); }
    }

    private static boolean logged(String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.equals(msg)) {
                return true;
            }
        }
        return false;
    }

    @Before
    public void setUp() throws Exception {
        // setup takes the activity through create, start and resume, so Coupon is given a running
        // activity.
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Coupon is a process-wide singleton: start each test from before initialize.
        waitForWorker();
        field(Coupon.class, "instance").set(null, null);
        field(Coupon.Interstitial.class, "initialized").set(null, false);
        field(Coupon.Interstitial.class, "view").set(null, null);
        field(Coupon.Interstitial.class, "pendingListener").set(null, null);
        // The log is cleared last so that logged sees only this test's messages.
        ShadowLog.clear();
    }

    @Test
    public void showAndDismissReachTheListener() throws Exception {
        Heard listener = new Heard();
        Coupon.initialize(activity);
        Coupon.Interstitial.setCouponListener(listener);
        // Waits until the work queued by initialize and setCouponListener has run, before show is
        // called.
        waitForWorker();

        Coupon.Interstitial.show(activity);
        waitForWorker();
        // show reaches the listener through the worker, hence the wait before the check.
        assertEquals(List.of("onShow"), listener.calls);

        Coupon.Interstitial.dismiss();
        waitForWorker();
        // A dismiss made from code reports DISMISS_METHOD_CALL, and it is recorded after the
        // earlier onShow.
        assertEquals(List.of("onShow", "onDismiss(" + CouponListener.DISMISS_METHOD_CALL + ")"), listener.calls);
    }

    @Test
    public void listenerSetBeforeTheViewIsAppliedAndASecondIsRefused() throws Exception {
        Heard first = new Heard();
        Heard second = new Heard();
        // This listener is set before initialize; the later check on first shows it is still the
        // one used once the view exists.
        Coupon.Interstitial.setCouponListener(first);
        Coupon.initialize(activity);
        waitForWorker();
        // Set after the view is built, the second listener is refused with a log line and is never
        // called.
        Coupon.Interstitial.setCouponListener(second);

        Coupon.Interstitial.show(activity);
        waitForWorker();
        assertEquals(List.of("onShow"), first.calls);
        assertEquals(List.of(), second.calls);
        assertTrue(logged("Already setting coupon listener"));
    }

    @Test
    public void showAndDismissBeforeTheViewIsBuiltAreRefused() throws Exception {
        // Holds the worker so that the view is not built yet when show and dismiss are called.
        CountDownLatch release = new CountDownLatch(1);
        ((Worker) field(Coupon.Interstitial.class, "worker").get(null)).enqueue(() -> {
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        // With the worker held, initialize's work waits behind the blocking task, so show and
        // dismiss meet a view that is not yet built.
        Coupon.initialize(activity);
        try {
            Coupon.Interstitial.show(activity);
            Coupon.Interstitial.dismiss();
        } finally {
            // Released in finally so that a failing call cannot leave the worker blocked, which
            // would make the next setUp's waitForWorker time out.
            release.countDown();
        }
        // These checks run without waitForWorker, so the test relies on show and dismiss logging
        // their refusals on the calling thread.
        assertTrue(logged("setCouponListener() method must be called before to call show()"));
        assertTrue(logged("passed CouponListener instance cannot be null"));
    }

    @Test
    public void showWithoutAnActivityIsRefused() throws Exception {
        Heard listener = new Heard();
        Coupon.initialize(activity);
        Coupon.Interstitial.setCouponListener(listener);
        waitForWorker();

        // A null activity is refused with a log line, and the listener hears nothing.
        Coupon.Interstitial.show(null);
        waitForWorker();
        assertTrue(logged("passed Activity instance cannot be null"));
        assertEquals(List.of(), listener.calls);
    }
}
