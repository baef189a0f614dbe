package jp.co.braralio.waiwaiparty;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.melvodor.yparty.unityplugin.FormHelperKeyboardPlugin;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio.OneTapActivity;
import jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio.OneTapOptimizer;
import jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio.ad.onetap.model.OnetapBannerAdInfoLoader;
import jp.co.weltalin.android.yssens.YSSensBeaconer;
import jp.co.weltalin.android.yssens.YSSensLinkModuleCreator;
import jp.co.weltalin.android.yssens.YSSensList;
import jp.co.weltalin.android.yssens.YSmartSensor;
import jp.co.weltalin.android.yssens.server.LogServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the game's part. It opens the game's activity and calls the plug-ins' static
 * entry points as the game's scripts do; each message that reaches the game is printed
 * ("I/UnityPlayer: object.method(message)"). Run with: mvn -q -Pstart test
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int printed;

    /** Prints the messages that reached the game since the last call. */
    private static void sent() {
        idle();
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        for (; printed < logs.size(); printed++) {
            System.out.println("  -> game: " + logs.get(printed).msg);
        }
    }

    private static void step(String what) {
        sent();
        System.out.println("== " + what);
    }

    @Test
    public void play() throws Exception {
        Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        System.out.println("game activity: " + (UnityPlayer.currentActivity == game));

        step("chat keyboard: show, type, send, then the stamp button");
        FormHelperKeyboardPlugin.show_input_view(FormHelperKeyboardPlugin.TEXT_TYPE_MAIL, "hello", 40);
        idle();
        int id = game.getResources().getIdentifier("ib_btn_send", "id", game.getPackageName());
        android.app.DialogFragment dialog = (android.app.DialogFragment) game.getFragmentManager().getFragments().get(0);
        dialog.getView().findViewById(id).performClick();
        id = game.getResources().getIdentifier("ib_btn_stampmode", "id", game.getPackageName());
        dialog.getView().findViewById(id).performClick();
        idle();
        FormHelperKeyboardPlugin.hide_input_view();

        step("analytics sensor: start against the log server stand-in, a view and a click, flush");
        LogServer logServer = new LogServer();
        java.util.Properties config = new java.util.Properties();
        config.setProperty(YSmartSensor.CONFIG_KEY_APP_SPACEID, "2080512345");
        config.setProperty(YSmartSensor.CONFIG_KEY_YQL_SERVER_PRODUCTION, logServer.getAddress());
        config.setProperty(YSmartSensor.CONFIG_KEY_SECURE_TRANSPORT, "0");
        YSmartSensor sensor = YSmartSensor.getInstance();
        System.out.println("started: " + sensor.start(game, config) + ", batch param: " + sensor.setBatchParam("service", "waiwaiparty"));
        YSSensBeaconer beaconer = new YSSensBeaconer(game, "", "2080512345");
        YSSensList links = new YSSensList();
        links.add(new YSSensLinkModuleCreator("menu").addLinks("start", "0").get());
        beaconer.doViewBeacon("", links, new java.util.HashMap());
        beaconer.doClickBeacon("", "menu", "start", "0");
        // The buffer stores the beacons on its own thread: flush until both have reached the server.
        for (int i = 0; i < 100 && logServer.getPosts().stream().mapToInt(p -> p.records.length()).sum() < 2; i++) {
            sensor.flush();
            logServer.awaitPosts(logServer.getPosts().size() + 1, 100);
        }
        for (LogServer.Post post : logServer.getPosts()) {
            System.out.println("  -> log server: " + post.records + "\n     batch params: " + post.batchParams);
        }

        step("one-tap optimizer: the button opens the screen, which frees what memory it can, shows its result and closes");
        server.BannerAdServer banners = new server.BannerAdServer();
        OnetapBannerAdInfoLoader.JSON_URL = android.net.Uri.parse(banners.url(server.BannerAdServer.JSON_PATH));
        new OneTapOptimizer(game).startAnimationOnToPosition(20, 300, 120, 400);
        OneTapActivity screen = Robolectric.buildActivity(OneTapActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        android.view.View already = screen.findViewById(game.getResources().getIdentifier("already_optimization_layout", "id", game.getPackageName()));
        android.view.View freed = screen.findViewById(game.getResources().getIdentifier("memory_optimize_layout", "id", game.getPackageName()));
        // The screen optimizes on its own threads (at least 1.7 s); the main looper waits for their posts.
        for (int i = 0; i < 200 && already.getVisibility() != android.view.View.VISIBLE && freed.getVisibility() != android.view.View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            ((org.robolectric.shadows.ShadowPausedLooper) shadowOf(Looper.getMainLooper())).poll(100);
        }
        System.out.println("result: " + (already.getVisibility() == android.view.View.VISIBLE ? "already optimized" : freed.getVisibility() == android.view.View.VISIBLE ? "memory freed" : "none"));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(12));
        System.out.println("screen closed: " + screen.isFinishing());
        banners.stop();
        sent();
    }
}
