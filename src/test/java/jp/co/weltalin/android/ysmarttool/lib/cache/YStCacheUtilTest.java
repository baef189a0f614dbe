/*
 * Tests YStCacheUtil's loading and cleaning of caches against packages added to Robolectric's
 * package manager. Each package has an internal cache size taken from PackageStats and an external
 * cache folder next to this app's own. setUp installs four packages whose sizes fall on both sides
 * of the loader's size floors and writes files into two of the folders. Each test starts an
 * asynchronous job with a Recorder as its listener and calls await(), which turns the main looper
 * until a finishing callback arrives. The test then checks the recorded callback order and the
 * files left on disk.
 */
package jp.co.weltalin.android.ysmarttool.lib.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.co.weltalin.android.ysmarttool.lib.cache.data.YStCache;
import jp.co.weltalin.android.ysmarttool.lib.cache.data.YStCacheData;
import jp.co.weltalin.android.ysmarttool.lib.cache.listener.CacheCleanProcessListener;
import jp.co.weltalin.android.ysmarttool.lib.cache.listener.CacheLoadProcessListener;

@RunWith(RobolectricTestRunner.class)
public class YStCacheUtilTest {
    private Context context;
    /**
     * These are the two external folders setUp fills; they are kept so tests can check their
     * contents after a clean.
     */
    private File bigDir;
    private File mediaDir;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // the loader sizes every installed package, this app included
        install(context.getPackageName(), 0);
        // Installs 20000 bytes of internal cache, above the 12 KB floor, plus a folder that will
        // hold a 10000-byte file in a subfolder.
        bigDir = install("com.example.big", 20000);
        // exactly 12 KB inside, and an empty folder outside: both at or under the floors
        install("com.example.small", 1024 * 12);
        // This package has no internal cache, but the 6000 bytes written into its folder put it
        // over the 4 KB (4096-byte) external floor.
        mediaDir = install("com.example.media", 0);
        // The nested folder a means the external total must include a subfolder's own length as
        // well as the file.
        write(new File(bigDir, "a/b.tmp"), 10000);
        write(new File(mediaDir, "c.tmp"), 6000);
    }

    /** Installs a package with this internal cache size and makes its external cache folder. */
    private File install(String packageName, long cacheSize) {
        install(context, packageName, cacheSize);
        // The folder path is this app's external cache path with the package name replaced, so
        // each package's folder sits where this app's would, under its own name.
        File dir = new File(context.getExternalCacheDir().getAbsolutePath()
                .replace(context.getPackageName(), packageName));
        // mkdirs makes the folder exist even when nothing is written into it, as for
        // com.example.small, which keeps it an empty folder.
        dir.mkdirs();
        return dir;
    }

    /** Installs a package with this internal cache size in Robolectric's package manager. */
    public static void install(Context context, String packageName, long cacheSize) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        PackageStats stats = new PackageStats(packageName);
        stats.cacheSize = cacheSize;
        // Registering the stats with the package means the sizes reported for that package carry
        // cacheSize.
        shadowOf(context.getPackageManager()).addPackage(info, stats);
    }

    /**
     * Writes length zero bytes, creating the parent folders first, so the file adds exactly length
     * bytes to its folder's size.
     */
    private static void write(File file, int length) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[length]);
        }
    }

    /** Records each callback, in the order the main thread receives them. */
    private static class Recorder implements CacheLoadProcessListener, CacheCleanProcessListener {
        /**
         * Progress, warning and cleaning callbacks are appended as strings. The loader's onFinish
         * adds no event and only keeps the cache.
         */
        final List<String> events = new ArrayList<>();
        YStCache cache;
        /**
         * Set by either onFinish or onError. await reads it on the test thread, which is also the
         * thread that runs the main looper's callbacks.
         */
        boolean done;

        public void onProgressInternalLoad(int progress) {
            events.add("internal " + progress);
        }
        public void onProgressExternalLoad(int progress) {
            events.add("external " + progress);
        }
        public void onFinish(YStCache cacheData) {
            cache = cacheData;
            done = true;
        }
        public void onWarning(String warningMessage) {
            events.add("warning");
        }
        public void onFinishInternal() {
            events.add("finishInternal");
        }
        public void onProgressExternalClean(int progress, YStCacheData data) {
            events.add(progress + " " + data.getPackageName());
        }
        public void onFinishExternal() {
            events.add("finishExternal");
        }
        public void onFinish() {
            events.add("finish");
            done = true;
        }
        public void onError(Exception e) {
            events.add("error");
            done = true;
        }

        /** Runs the main looper until the job ends, then once more for any late callback. */
        Recorder await() {
            long deadline = System.nanoTime() + 20_000_000_000L;
            // Each turn runs the posted callbacks and then yields so the job's worker threads get
            // time. The loop stops when done is set or after 20 s, and the assert below fails the
            // test on timeout.
            while (!done && System.nanoTime() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.yield();
            }
            assertTrue("job ended", done);
            // This extra idle catches callbacks queued after the one that set done. For example,
            // in emptyExternalListIsRefused the first error sets done while the second may still
            // be pending.
            shadowOf(Looper.getMainLooper()).idle();
            return this;
        }
    }

    /**
     * Runs a full load and returns its external list, which the clean tests pass back in.
     */
    private List<YStCacheData> loadExternals() {
        Recorder loaded = new Recorder();
        YStCacheUtil.loadCache(context, loaded);
        return loaded.await().cache.getExternalList();
    }

    /**
     * Sorting makes the assertions independent of the order in which the loader lists packages.
     */
    private static String[] names(List<YStCacheData> list) {
        String[] names = new String[list.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = list.get(i).getPackageName();
        }
        Arrays.sort(names);
        return names;
    }

    @Test
    public void loadListsOnlyCachesAboveTheFloors() {
        Recorder recorder = new Recorder();
        YStCacheUtil.loadCache(context, recorder);
        YStCache cache = recorder.await().cache;

        // internal: over 12 KB only; external: folders over 4 KB, the folders' own lengths counted
        assertArrayEquals(new String[]{"com.example.big"}, names(cache.getInternalList()));
        // Only com.example.big counts, giving 20000. This app at 0 and com.example.small at
        // exactly 12288 bytes are not over the floor.
        assertEquals(20000, cache.getTotalIntrenalSize());
        assertArrayEquals(new String[]{"com.example.big", "com.example.media"}, names(cache.getExternalList()));
        // A folder counts its own File.length() plus its contents. So big is bigDir plus bigDir/a
        // plus 10000 for b.tmp, and media is mediaDir plus 6000 for c.tmp.
        long big = bigDir.length() + new File(bigDir, "a").length() + 10000;
        long media = mediaDir.length() + 6000;
        assertEquals(big + media, cache.getTotalExternalSize());
        // Each load phase reports progress up to 100.
        assertTrue(recorder.events.contains("internal 100"));
        assertTrue(recorder.events.contains("external 100"));
        assertFalse(recorder.events.contains("warning"));
    }

    @Test
    public void totalsAbove2GbAreKeptWhole() {
        // 3L << 30 is 3221225472 bytes, more than an int can hold. The expected total of 20000 +
        // 3221225472 matches only if the sum is kept in a long.
        install(context, "com.example.huge", 3L << 30);
        Recorder recorder = new Recorder();
        YStCacheUtil.loadCache(context, recorder);
        assertEquals(20000 + (3L << 30), recorder.await().cache.getTotalIntrenalSize());
    }

    @Test
    public void cleanInternalAsksThePackageManager() {
        Recorder recorder = new Recorder();
        YStCacheUtil.cleanInternalCache(context, recorder);
        // With Robolectric's package manager the internal clean succeeds, giving finishInternal
        // then finish and no progress events.
        assertEquals(Arrays.asList("finishInternal", "finish"), recorder.await().events);
    }

    @Test
    public void cleanReportsARefusedInternalClean() {
        // as on a device where this app may not clear other apps' caches
        Context refused = new ContextWrapper(context) {
            @Override
            public PackageManager getPackageManager() {
                throw new SecurityException("no CLEAR_APP_CACHE");
            }
        };
        Recorder recorder = new Recorder();
        YStCacheUtil.cleanInternalCache(refused, recorder);
        // The SecurityException thrown by getPackageManager reaches the listener as a single
        // onError, with no finish.
        assertEquals(Arrays.asList("error"), recorder.await().events);

        List<YStCacheData> externals = loadExternals();
        recorder = new Recorder();
        // cleanCache with the refusing context also ends in one error, and c.tmp still existing
        // shows the external folders were left alone too.
        YStCacheUtil.cleanCache(refused, externals, recorder);
        assertEquals(Arrays.asList("error"), recorder.await().events);
        assertTrue(new File(mediaDir, "c.tmp").exists());
    }

    @Test
    public void cleanExternalEmptiesEachListedFolder() {
        List<YStCacheData> externals = loadExternals();
        Recorder recorder = new Recorder();
        YStCacheUtil.cleanExternalCache(context, externals, recorder);

        // External progress goes by position in the list: with two folders, the first is 1/2 = 50
        // and the second 2/2 = 100.
        assertEquals(Arrays.asList("50 " + externals.get(0).getPackageName(),
                "100 " + externals.get(1).getPackageName(), "finishExternal", "finish"),
                recorder.await().events);
        // The folders are emptied but kept: list() returns an empty array rather than null, so
        // each folder still exists.
        assertArrayEquals(new String[0], bigDir.list());
        assertArrayEquals(new String[0], mediaDir.list());
    }

    @Test
    public void cleanCacheCleansBothThenFinishesOnce() {
        List<YStCacheData> externals = loadExternals();
        Recorder recorder = new Recorder();
        YStCacheUtil.cleanCache(context, externals, recorder);

        // The internal clean finishes first, then the external progress follows, and finish is
        // reported only once for both.
        assertEquals(Arrays.asList("finishInternal", "50 " + externals.get(0).getPackageName(),
                "100 " + externals.get(1).getPackageName(), "finishExternal", "finish"),
                recorder.await().events);
        assertArrayEquals(new String[0], bigDir.list());
    }

    @Test
    public void emptyExternalListIsRefused() {
        Recorder recorder = new Recorder();
        // An empty list and a null list are each reported through onError.
        YStCacheUtil.cleanExternalCache(context, Collections.<YStCacheData>emptyList(), recorder);
        YStCacheUtil.cleanCache(context, null, recorder);
        assertEquals(Arrays.asList("error", "error"), recorder.await().events);
        // b.tmp surviving shows that neither refused call deleted anything.
        assertTrue(new File(bigDir, "a/b.tmp").exists());
    }
}
