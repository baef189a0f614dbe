/*
 * Drives each bundled plug-in's static entry points from the game's side in one Robolectric test
 * that prints results and asserts nothing. It builds the game activity once and then works through
 * sections in order, each opened by step(). step() first prints the messages logged under
 * UnityPlayer.TAG since the last print, so each message appears under the section that caused it.
 * The sections share the game activity and the static printed counter. Local servers are reached
 * by setting configuration properties or static host fields before the calls that use them.
 */
package jp.co.braralio.waiwaiparty;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.cyvenor.analytics.Coupon;
import com.cyvenor.analytics.CouponListener;
import com.cyvenor.analytics.CouponTest;
import com.google.android.iab.PurchaseScreen;
import com.melvodor.yparty.unityplugin.FormHelperKeyboardPlugin;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.y2k.unity.iab.v3.IaBilling;

import jp.co.weltalin.android.yssens.BucketImpl;
import jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio.OneTapActivity;
import jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio.OneTapOptimizer;
import jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio.ad.onetap.model.OnetapBannerAdInfoLoader;
import jp.co.weltalin.android.yssens.YSSensBeaconer;
import jp.co.weltalin.android.yssens.YSSensBucket;
import jp.co.weltalin.android.yssens.YSSensLinkModuleCreator;
import jp.co.weltalin.android.yssens.YSSensList;
import jp.co.weltalin.android.yssens.YSSensPvRequest;
import jp.co.weltalin.android.yssens.YSSensPvRequestErrorInfo;
import jp.co.weltalin.android.yssens.YSSensPvRequestListener;
import jp.co.weltalin.android.yssens.YSmartSensor;
import jp.co.weltalin.android.yssens.server.BucketServer;
import jp.co.weltalin.android.yssens.server.LogServer;
import jp.co.weltalin.pv.lib.AdRequestTask;
import jp.co.weltalin.pv.server.PageViewServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedLooper;

/**
 * The start: plays the game's part. It opens the game's activity and calls the plug-ins' static
 * entry points as the game's scripts do; each message that reaches the game is printed
 * ("I/UnityPlayer: object.method(message)"). Run with: mvn -q -Pstart test
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
    /**
     * Runs the tasks now due on the paused main looper. Posted UI work and callbacks run only when
     * this or a poll is called, so the test idles before it reads any result.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Index of the first Unity log entry not yet printed. It only grows, so each message is
     * printed once across the whole run.
     */
    private static int printed;

    /** Prints the messages that reached the game since the last call. */
    private static void sent() {
        // Idles first so messages still queued on the main looper are logged before they are
        // counted.
        idle();
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        // Prints from printed up to the current end and leaves printed there. For example, with 3
        // printed and 5 logged, entries 3 and 4 are printed and printed becomes 5.
        for (; printed < logs.size(); printed++) {
            System.out.println("  -> game: " + logs.get(printed).msg);
        }
    }

    /**
     * Flushes the previous section's messages before the new heading, so no message is shown under
     * the wrong section.
     */
    private static void step(String what) {
        sent();
        System.out.println("== " + what);
    }

    @Test
    public void play() throws Exception {
        // setup() takes the activity through create, start and resume. The print is true only if
        // UnityPlayer.currentActivity now refers to this same instance.
        Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        System.out.println("game activity: " + (UnityPlayer.currentActivity == game));

        step("chat keyboard: show, type, send, then the stamp button");
        // The keyboard plug-in shows its input as a DialogFragment, and the idle() that follows
        // lets the fragment be added before it is looked up.
        FormHelperKeyboardPlugin.show_input_view(FormHelperKeyboardPlugin.TEXT_TYPE_MAIL, "hello", 40);
        idle();
        // The button id is resolved by name at run time; getIdentifier returns 0 when no such id
        // exists.
        int id = game.getResources().getIdentifier("ib_btn_send", "id", game.getPackageName());
        // Takes the first fragment as the keyboard dialog, which holds only while it is the
        // activity's sole fragment.
        android.app.DialogFragment dialog = (android.app.DialogFragment) game.getFragmentManager().getFragments().get(0);
        dialog.getView().findViewById(id).performClick();
        id = game.getResources().getIdentifier("ib_btn_stampmode", "id", game.getPackageName());
        dialog.getView().findViewById(id).performClick();
        idle();
        FormHelperKeyboardPlugin.hide_input_view();

        step("coupon interstitial: initialize, set the listener, show, dismiss");
        // initialize comes before the listener is set and before show. Calling waitForWorker after
        // each coupon call lets that call's work finish before the next, so the listener's prints
        // come in call order.
        Coupon.initialize(game);
        Coupon.Interstitial.setCouponListener(new CouponListener() {
            @Override public void onDismiss(int method) { System.out.println("  coupon listener: onDismiss(" + method + ")"); }
            @Override public void onShow() { System.out.println("  coupon listener: onShow()"); }
            @Override public void onTouch() { System.out.println("  coupon listener: onTouch()"); }
            @Override public void onShowNotPossible(int reason) { System.out.println("  coupon listener: onShowNotPossible(" + reason + ")"); }
        });
        CouponTest.waitForWorker();
        Coupon.Interstitial.show(game);
        CouponTest.waitForWorker();
        Coupon.Interstitial.dismiss();
        CouponTest.waitForWorker();
        step("billing: init, product details, restore, then a purchase that the (unpaid) store cancels");
        IaBilling billing = IaBilling.Init("IABInterface", false);
        System.out.println("unprocessed receipt: '" + billing.getUnprocessedPurchadedReceipt() + "'");
        billing.GetSkuDetails("coin_100,coin_500");
        billing.RestoreTransactions();
        ((ShadowPausedLooper) Shadow.extract(Looper.getMainLooper())).poll(5000);
        // The poll just before this waits up to 5000 ms for work posted from other threads, so the
        // product-detail and restore replies can reach the game before the purchase starts.
        billing.RequestPurchase("coin_100", "");
        // Robolectric only records started activities. The purchase host is therefore built from
        // the intent the application recorded, and the store screen it starts for a result is
        // built the same way. The store's result code and data are then handed back to the host
        // with receiveResult, as the system would on return.
        Activity host = Robolectric.buildActivity(IaBilling.IabPurchaseActivity.class,
                shadowOf(game.getApplication()).getNextStartedActivity()).setup().get();
        ShadowActivity.IntentForResult screen = shadowOf(host).getNextStartedActivityForResult();
        Activity store = Robolectric.buildActivity(PurchaseScreen.class, screen.intent).setup().get();
        shadowOf(host).receiveResult(screen.intent, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        step("analytics sensor: start against the log server stand-in, a view and a click, flush");
        // The sensor is pointed at a local LogServer through its production-server key, with
        // secure transport set to "0".
        LogServer logServer = new LogServer();
        java.util.Properties config = new java.util.Properties();
        config.setProperty(YSmartSensor.CONFIG_KEY_APP_SPACEID, "2080512345");
        config.setProperty(YSmartSensor.CONFIG_KEY_YQL_SERVER_PRODUCTION, logServer.getAddress());
        config.setProperty(YSmartSensor.CONFIG_KEY_SECURE_TRANSPORT, "0");
        YSmartSensor sensor = YSmartSensor.getInstance();
        // start is given the config before any beacon is sent; the line prints what start and
        // setBatchParam return.
        System.out.println("started: " + sensor.start(game, config) + ", batch param: " + sensor.setBatchParam("service", "waiwaiparty"));
        YSSensBeaconer beaconer = new YSSensBeaconer(game, "", "2080512345");
        YSSensList links = new YSSensList();
        links.add(new YSSensLinkModuleCreator("menu").addLinks("start", "0").get());
        beaconer.doViewBeacon("", links, new java.util.HashMap());
        beaconer.doClickBeacon("", "menu", "start", "0");
        // The buffer stores the beacons on its own thread: flush until both have reached the server.
        for (int i = 0; i < 100 && logServer.getPosts().stream().mapToInt(p -> p.records.length()).sum() < 2; i++) {
            // Each turn flushes and then waits up to 100 ms for one more post than have arrived.
            // The loop stops once the records across all posts number at least 2, or after 100
            // turns, about 10 s of waiting.
            sensor.flush();
            logServer.awaitPosts(logServer.getPosts().size() + 1, 100);
        }
        // Each post is printed with the batch parameters it carried, which shows whether the
        // setBatchParam value reached the server.
        for (LogServer.Post post : logServer.getPosts()) {
            System.out.println("  -> log server: " + post.records + "\n     batch params: " + post.batchParams);
        }
        step("test-id bucket: a page view gives the B cookie, then requestTestID and getTestID against the bucket server stand-in");
        PageViewServer pageViews = new PageViewServer();
        // The static host fields send the page-view and bucket requests to local servers, so they
        // are set before the requests are made.
        AdRequestTask.host = pageViews.getAddress();
        BucketServer bucketServer = new BucketServer();
        BucketImpl.host = bucketServer.getAddress();
        YSSensPvRequest pv = new YSSensPvRequest(game);
        // The latch is counted down on both success and failure. await therefore returns true when
        // the request ends either way within 10 s, and false only on timeout.
        java.util.concurrent.CountDownLatch viewed = new java.util.concurrent.CountDownLatch(1);
        pv.setYSSensPvRequestListener(new YSSensPvRequestListener() {
            @Override public void requestStart() { }
            @Override public void requestSuccess() { viewed.countDown(); }
            @Override public void requestFail(YSSensPvRequestErrorInfo error) { viewed.countDown(); }
        });
        pv.pvRequest("top", "waiwaiparty");
        idle();
        System.out.println("page view done: " + viewed.await(10, java.util.concurrent.TimeUnit.SECONDS) + ", B cookie: " + pv.getBcookie());
        YSSensBucket bucket = new YSSensBucket();
        System.out.println("requestTestID: " + bucket.requestTestID() + ", getTestID: '" + bucket.getTestID() + "'");

        step("one-tap optimizer: the button opens the screen, which frees what memory it can, shows its result and closes");
        // Pointing the static JSON_URL at the local banner server keeps the one-tap screen's
        // banner request local.
        server.BannerAdServer banners = new server.BannerAdServer();
        OnetapBannerAdInfoLoader.JSON_URL = android.net.Uri.parse(banners.url(server.BannerAdServer.JSON_PATH));
        // The four ints describe the button's bounds, as left 20, top 300, right 120, bottom 400.
        // The one-tap screen is then built from the intent the game recorded.
        new OneTapOptimizer(game).startAnimationOnToPosition(20, 300, 120, 400);
        OneTapActivity oneTap = Robolectric.buildActivity(OneTapActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        android.view.View already = oneTap.findViewById(game.getResources().getIdentifier("already_optimization_layout", "id", game.getPackageName()));
        android.view.View freed = oneTap.findViewById(game.getResources().getIdentifier("memory_optimize_layout", "id", game.getPackageName()));
        // The screen optimizes on its own threads (at least 1.7 s); the main looper waits for their posts.
        for (int i = 0; i < 200 && already.getVisibility() != android.view.View.VISIBLE && freed.getVisibility() != android.view.View.VISIBLE; i++) {
            // Each turn advances the clock by 20 ms for timed work and then waits up to 100 ms for
            // a post from the screen's threads; 200 turns bound the wait.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            ((org.robolectric.shadows.ShadowPausedLooper) shadowOf(Looper.getMainLooper())).poll(100);
        }
        // The outcome is named by whichever result layout became visible. "none" means neither
        // showed within the loop.
        System.out.println("result: " + (already.getVisibility() == android.view.View.VISIBLE ? "already optimized" : freed.getVisibility() == android.view.View.VISIBLE ? "memory freed" : "none"));
        // Twelve seconds of clock let the screen's timed close run, which isFinishing then
        // reports.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(12));
        System.out.println("screen closed: " + oneTap.isFinishing());
        banners.stop();
        // This last sent() prints the final section's messages, since no later step() would flush
        // them.
        sent();
    }
}
