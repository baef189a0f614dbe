/*
 * Tests OneTapOptimizer's entry points and the OneTapActivity screen they open, on a device whose
 * ActivityManager shadow frees a set amount of memory for each app it kills. setUp builds the game
 * activity, starts the sensor against a local LogServer and marks the banner list as fetched. It
 * also sets 100 MB of total memory with 20 MB free, lists two other running apps, and installs a 3
 * MB internal cache. Most tests start the screen through the optimizer and rebuild it from the
 * intent the game recorded. openToResult then runs the looper until a result layout shows, and the
 * test checks the killed apps, the digit images shown and when the screen finishes.
 */
package jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowPausedLooper;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.weltalin.android.ysmarttool.lib.cache.YStCacheUtilTest;
import jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio.optimize.IgnorePackageList;
import jp.co.weltalin.android.yssens.YSmartSensor;
import jp.co.weltalin.android.yssens.server.LogServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = OneTapOptimizerTest.Device.class)
public class OneTapOptimizerTest {
    private static final long MB = 1024 * 1024;

    /** The device's ActivityManager, where killing an app's background processes frees its memory. */
    @Implements(ActivityManager.class)
    public static class Device extends ShadowActivityManager {
        /**
         * The list is copy-on-write so it can be appended from other threads while the test reads
         * it.
         */
        static final List<String> killed = new CopyOnWriteArrayList<>();
        static final ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        /**
         * This is the change in availMem per kill. A negative value models killed apps that come
         * back using more memory.
         */
        static long freedPerKill;

        @Implementation
        protected void killBackgroundProcesses(String packageName) {
            killed.add(packageName);
            // For example, 20 MB free plus two kills of 16 MB gives 52 MB free out of 100.
            memory.availMem += freedPerKill;
        }
    }

    private Activity game;
    private LogServer logServer;

    @Before
    public void setUp() throws Exception {
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // The screen starts the sensor; started here first, it sends to the stand-in.
        logServer = new LogServer();
        Properties config = new Properties();
        config.setProperty(YSmartSensor.CONFIG_KEY_APP_SPACEID, "2080512345");
        config.setProperty(YSmartSensor.CONFIG_KEY_YQL_SERVER_PRODUCTION, logServer.getAddress());
        config.setProperty(YSmartSensor.CONFIG_KEY_SECURE_TRANSPORT, "0");
        YSmartSensor.getInstance().start(game, config);
        // The banner list was fetched today: no download.
        prefs("jp.co.weltalin.android.ysmattool_onetapoptimizelib.PREFERENCE_FILE_ONETAP").edit()
                .putLong("LAST_FETCH_TIME_ONETAP", System.currentTimeMillis()).commit();

        // 100 MB in all, 20 free; two apps run besides this one.
        Device.killed.clear();
        Device.memory.totalMem = 100 * MB;
        Device.memory.availMem = 20 * MB;
        Device.freedPerKill = 16 * MB;
        // Registers the memory object with the shadow ActivityManager, so the screen's memory
        // query reports these totals.
        shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(Device.memory);
        // This app is listed as running, yet the kill lists asserted later never include it.
        running("com.example.mail", "com.example.music", game.getPackageName());

        // Internal caches: 3 MB for one app (the cache loader sizes every package, this one too).
        YStCacheUtilTest.install(game, game.getPackageName(), 0);
        // 3 MB is the only internal cache above the floor, so the screen's cleaned total is 3 MB.
        YStCacheUtilTest.install(game, "com.example.big", 3 * MB);
    }

    private void running(String... names) {
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        for (String name : names) {
            // Each process takes its package's name and lists that package as its only one.
            processes.add(new ActivityManager.RunningAppProcessInfo(name, 0, new String[]{name}));
        }
        shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
    }

    @After
    public void tearDown() {
        // Each test's LogServer is stopped after the test so the next setUp starts a fresh one.
        logServer.stop();
    }

    private android.content.SharedPreferences prefs(String name) {
        return game.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Makes the next run of the screen today's third one. */
    private void twoRunsToday() {
        prefs("cache_timing_manage").edit()
                .putString("cache_timing_manage_key", new SimpleDateFormat("yyyyMMdd", Locale.JAPAN).format(new Date()))
                .putInt("cache_trials_num", 2).commit();
    }

    private View find(Activity activity, String name) {
        // Ids are resolved by name in the game's package; a name with no id gives 0.
        return activity.findViewById(game.getResources().getIdentifier(name, "id", game.getPackageName()));
    }

    /** The drawable an image view shows, by name, or null. */
    private String shown(Activity activity, String name) {
        ImageView view = (ImageView) find(activity, name);
        if (view.getDrawable() == null) {
            return null;
        }
        // Returns the resource entry name the drawable was created from, such as
        // one_tap_contents_3 for the tens digit of 32.
        return game.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Opens the screen as the game's start did, and runs it until its result shows. */
    private OneTapActivity openToResult() {
        return openToResult(shadowOf(game).getNextStartedActivity());
    }

    private OneTapActivity openToResult(Intent started) {
        // setup() takes the screen through create, start, resume and visible before the loop below
        // starts waiting for a result.
        OneTapActivity screen = Robolectric.buildActivity(OneTapActivity.class, started).setup().get();
        // The optimizing runs on the screen's own threads for at least 1.7 s. setup() mostly idles
        // through it while the icon's flash spins; else each turn waits for their next post.
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (find(screen, "already_optimization_layout").getVisibility() != View.VISIBLE
                && find(screen, "memory_optimize_layout").getVisibility() != View.VISIBLE) {
            // The 20 s limit makes the test fail instead of looping forever when neither result
            // layout appears.
            assertTrue("the result shows", System.nanoTime() < deadline);
            // Advances 20 ms of clock for timed work, then waits up to 100 ms for posts from the
            // screen's threads.
            idleFor(20);
            looper.poll(100);
        }
        return screen;
    }

    @Test
    public void createHomeIconBroadcastsAShortcutThatOpensTheScreenWithoutTheGame() {
        new OneTapOptimizer(game).createHomeIcon();

        // Takes the first broadcast the game sent; the shortcut's intent and its icon are read
        // from that broadcast's extras.
        Intent broadcast = shadowOf(game).getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", broadcast.getAction());
        Intent shortcut = broadcast.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(OneTapActivity.class.getName(), shortcut.getComponent().getClassName());
        Intent.ShortcutIconResource icon = broadcast.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        // The icon is named in package:type/name form, so it resolves to one_tap_icon1 in this
        // app's resources.
        assertEquals(game.getPackageName() + ":drawable/one_tap_icon1", icon.resourceName);

        // opened from the launcher in a new process: no game activity
        UnityPlayer.currentActivity = null;
        // Even with currentActivity null, the screen runs to its result, kills both other apps and
        // closes within 12 s.
        OneTapActivity screen = openToResult(shortcut);
        assertEquals(Arrays.asList("com.example.mail", "com.example.music"), Device.killed);
        idleFor(12_000);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void eachStartOpensTheScreenFromTheButtonOrInGrayMode() {
        OneTapOptimizer optimizer = new OneTapOptimizer(game);
        View button = new View(game);
        // The button is laid out at 100 by 50 so getGlobalVisibleRect gives a real on-screen rect
        // to compare with the one in the intent.
        game.setContentView(button, new ViewGroup.LayoutParams(100, 50));
        // idleFor lets the layout pass run before the rect is read.
        idleFor(100);
        Rect onScreen = new Rect();
        button.getGlobalVisibleRect(onScreen);
        assertEquals(100, onScreen.width());

        Runnable[] starts = {
            () -> optimizer.startAnimationOn(button),
            () -> optimizer.startAnimationOnToRect(new Rect(1, 2, 3, 4)),
            () -> optimizer.startAnimationOnToPosition(10, 20, 110, 120),
            () -> optimizer.startGrayModeAnimationOn(),
        };
        // Lists the expected BUTTON_RECT for each start, in the same order as starts. Gray mode
        // expects null, and it is the only start expected to carry PARAM_GRAY_MODE as true.
        Rect[] rects = {onScreen, new Rect(1, 2, 3, 4), new Rect(10, 20, 110, 120), null};
        for (int i = 0; i < starts.length; i++) {
            starts[i].run();
            Rect expected = rects[i];
            // Each start records one started activity, consumed here, so every turn reads its own
            // intent.
            Intent intent = shadowOf(game).getNextStartedActivity();
            assertEquals(OneTapActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(expected, intent.getParcelableExtra(OneTapActivity.BUTTON_RECT));
            assertEquals(expected == null, intent.getBooleanExtra(OneTapActivity.PARAM_GRAY_MODE, false));
        }
    }

    @Test
    public void theThirdRunShowsFreedMemoryAndCacheThenCloses() {
        twoRunsToday();
        new OneTapOptimizer(game).startAnimationOnToPosition(20, 300, 120, 400);
        OneTapActivity screen = openToResult();

        // 20 % free before, 52 % after the two apps were killed
        assertEquals(Arrays.asList("com.example.mail", "com.example.music"), Device.killed);
        // Memory shows the freed share in two digit images: 52 − 20 = 32 points, so the tens image
        // is 3 and the ones image is 2.
        assertEquals("one_tap_contents_3", shown(screen, "memory_digit_10"));
        assertEquals("one_tap_contents_2", shown(screen, "memory_digit_1"));
        // 3 MB of cache cleaned: no leading zeros
        assertNull(shown(screen, "cache_digit_10"));
        assertEquals("one_tap_contents_3m", shown(screen, "cache_digit_1"));
        assertEquals("one_tap_open_mb", shown(screen, "cache_size_unit"));
        assertEquals("one_tap_icon_on", shown(screen, "button"));

        // the cache result follows the memory result, and the screen fades out after 11 s
        idleFor(12_000);
        // An animation set on cache_clean_layout shows the cache result was played after the
        // memory result.
        assertTrue(find(screen, "cache_clean_layout").getAnimation() != null);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void alreadyOptimizedWhenFreeMemoryFellAndATapCloses() {
        // the killed apps restart and take more than they gave back: no negative percent
        Device.freedPerKill = -MB;
        // At −1 MB per kill, free memory falls from 20 MB to 18 MB, so the screen shows the
        // already-optimized layout in place of a negative freed amount.
        new OneTapOptimizer(game).startAnimationOnToPosition(20, 300, 120, 400);
        OneTapActivity screen = openToResult();

        assertEquals(View.VISIBLE, find(screen, "already_optimization_layout").getVisibility());
        assertEquals(View.INVISIBLE, find(screen, "memory_optimize_layout").getVisibility());
        // The screen is still open when this result shows; a tap on LayoutConteiner then finishes
        // it.
        assertFalse(screen.isFinishing());
        find(screen, "LayoutConteiner").performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void grayModeNeverCleansTheCache() {
        twoRunsToday();
        new OneTapOptimizer(game).startGrayModeAnimationOn();
        OneTapActivity screen = openToResult();

        // Gray mode gives the screen's container a black background with alpha 200.
        assertEquals(Color.argb(200, 0, 0, 0), ((ColorDrawable) find(screen, "LayoutConteiner").getBackground()).getColor());
        // memory was freed, but no cache size is shown
        assertEquals(View.VISIBLE, find(screen, "memory_optimize_layout").getVisibility());
        // Even on the third run of the day, gray mode shows the 0m digit and hides the unit
        // entirely, as GONE rather than INVISIBLE.
        assertEquals("one_tap_contents_0m", shown(screen, "cache_digit_1"));
        assertEquals(View.GONE, find(screen, "cache_size_unit").getVisibility());
        // In gray mode the screen is already finishing 9 s after its result.
        idleFor(9_000);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void leavingTheScreenWhileItsBackgroundWidensEndsTheScreensThreads() throws Exception {
        // Threads alive before the screen opens are left out, so only threads started afterwards
        // are checked.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        new OneTapOptimizer(game).startAnimationOnToPosition(20, 300, 120, 400);
        ActivityController<OneTapActivity> controller =
                Robolectric.buildActivity(OneTapActivity.class, shadowOf(game).getNextStartedActivity());
        // create() alone builds the views, so the listener can be attached before the first
        // layout.
        View background = find(controller.create().get(), "background");
        // the user leaves as soon as the background starts to widen
        background.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            // A width over getPixel(game, 82) marks the background as widening. The pause is
            // posted rather than called, so it runs after the layout pass, and only while the
            // screen is not yet finishing.
            if (r - l > OneTapActivity.getPixel(game, 82) && !controller.get().isFinishing()) {
                v.post(controller::pause);
            }
        });
        controller.start().postCreate(null).resume().visible();
        // Pausing mid-animation must leave the screen finishing.
        assertTrue(controller.get().isFinishing());

        long deadline = System.nanoTime() + 10_000_000_000L;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Any new thread still running OneTapActivity code must end within 10 s. Each turn
            // advances 20 ms of clock so the posts it may wait on can run, then joins it for 20
            // ms.
            while (!before.contains(thread) && thread.isAlive()
                    && Arrays.toString(thread.getStackTrace()).contains(OneTapActivity.class.getName())) {
                assertTrue("the screen's threads end", System.nanoTime() < deadline);
                idleFor(20);
                thread.join(20);
            }
        }
    }

    @Test
    public void appsInTheIgnoreListItsDefaultsAndTheOldVersionsListAreNotKilled() {
        // This call replaces setUp's process list. com.wsandroid.suite is never added to any list
        // by this test, yet it must not be killed, and com.example.old is covered only by the
        // kill_ignore_app_list preference.
        running("com.example.mail", "com.example.music", "com.wsandroid.suite", "com.example.old");
        // The ignore list is loaded, extended and saved before the screen opens.
        IgnorePackageList.load(game).add("com.example.mail").save();
        prefs("pref_onetaplib_settings").edit().putString("kill_ignore_app_list", "com.example.old").commit();
        new OneTapOptimizer(game).startAnimationOn(new View(game));
        openToResult();

        // Of the four running apps, only com.example.music is outside every ignore list, so it is
        // the only one killed.
        assertEquals(Arrays.asList("com.example.music"), Device.killed);
    }
}
