/*
 * Measures how much cache each installed package holds, in two parallel jobs. The internal job
 * asks the package manager for each package's size stats, and the external job walks each
 * package's external cache directory. loadCache starts a coordinator thread, which starts both
 * jobs and waits on a two-count latch. Each job resets and fills its own total and list fields,
 * and the coordinator then wraps those fields in a YStCache. Every listener call is posted to the
 * main looper, and a single shared instance holds all fields, so each load replaces the previous
 * load's lists.
 */
package jp.co.weltalin.android.ysmarttool.lib.cache;

import android.content.Context;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Handler;
import android.os.RemoteException;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import jp.co.weltalin.android.ysmarttool.lib.cache.data.YStCache;
import jp.co.weltalin.android.ysmarttool.lib.cache.data.YStCacheData;
import jp.co.weltalin.android.ysmarttool.lib.cache.listener.CacheLoadProcessListener;

final class YStCacheLoader {

    /**
     * Sum of the recorded internal cache sizes, reset at the start of each internal scan and added
     * to from stats callbacks under the loader's lock.
     */
    private long mTotalIntrenalSize = 0;

    private long mTotalExternalSize = 0;

    /**
     * Internal entries for this scan, replaced with a fresh list each time and handed to YStCache
     * as is.
     */
    private List<YStCacheData> mInternalList;

    /**
     * External entries for this scan, filled only by the external job's own thread.
     */
    private List<YStCacheData> mExternalList;

    /**
     * 4096 bytes; an external cache directory whose recursive size is at or below this is not
     * listed.
     */
    private static long EMPTY_FOLDER_SIZE = 1024 * 4;

    /**
     * Created eagerly; the private constructor keeps this the only instance.
     */
    private static final YStCacheLoader sInstance = new YStCacheLoader();

    /**
     * Each job writes its flag before counting down, and the coordinator reads both only after the
     * latch opens; onFinish is posted only when both are true.
     */
    private boolean mIsSuccessInternalLoad;
    private boolean mIsSuccessExternalLoad;

    private YStCacheLoader() {
    }

    public static YStCacheLoader getInstance() {
        return sInstance;
    }

    /**
     * Returns at once; all results reach the listener later on the main thread. The flags are
     * cleared here, before the worker thread starts.
     */
    public void loadCache(final Context context, final CacheLoadProcessListener listener) {

        mIsSuccessInternalLoad = false;
        mIsSuccessExternalLoad = false;

        new Thread(new Runnable() {
            @Override
            public void run() {

                // One count per job, so await returns only when both the internal and external
                // jobs have finished.
                final CountDownLatch countDownLatch = new CountDownLatch(2);

                Thread jobIntrenal = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mIsSuccessInternalLoad = loadInternalCacheSync(context, listener);
                        countDownLatch.countDown();
                    }
                });
                jobIntrenal.start();

                Thread jobExternal = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mIsSuccessExternalLoad = loadExternalCacheSync(context, listener);
                        countDownLatch.countDown();
                    }
                });
                jobExternal.start();

                try {
                    // If interrupted, onError is posted and the method returns without posting
                    // onFinish.
                    countDownLatch.await();
                } catch (final InterruptedException e) {
                    new Handler(context.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onError(e);
                            }
                        }
                    });
                    return;
                }

                // When the internal job returned false, it has already posted its own onError, so
                // nothing more is posted here.
                if (mIsSuccessInternalLoad && mIsSuccessExternalLoad) {
                    new Handler(context.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onFinish(new YStCache(mInternalList, mTotalIntrenalSize, mExternalList, mTotalExternalSize));
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Requests size stats for every installed package and blocks until every callback has run. If
     * the reflective lookup or call throws for any package, onError is posted and false is
     * returned, and later packages are not queried. An interrupted wait also posts onError and
     * returns false.
     */
    private boolean loadInternalCacheSync(final Context context, final CacheLoadProcessListener listener) {
        // reset
        mTotalIntrenalSize = 0;
        mInternalList = new ArrayList<>();

        final PackageManager packageManager = context.getPackageManager();
        final List<PackageInfo> packageInfos = packageManager.getInstalledPackages(
                PackageManager.GET_META_DATA);

        // One count per package; each callback counts down in its finally block, so an exception
        // inside a callback still releases the wait.
        final CountDownLatch countDownLatch = new CountDownLatch(packageInfos.size());

        for (int i = 0; i < packageInfos.size(); i++) {
            final int index = i;
            final PackageInfo packageInfo = packageInfos.get(i);
            try {
                Class<?> cls = packageManager.getClass();

                // hidden API, reached by reflection
                final Method method = cls.getMethod(
                        "getPackageSizeInfo",
                        String.class,
                        IPackageStatsObserver.class
                );

                // The stats are not returned by invoke but delivered later to onGetStatsCompleted
                // on the stub observer.
                method.invoke(packageManager, new Object[]{
                        packageInfo.packageName, new IPackageStatsObserver.Stub() {

                    @Override
                    public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) throws RemoteException {
                        try {
                            // Only caches larger than 12288 bytes are recorded; smaller ones still
                            // post progress and count down.
                            if (pStats.cacheSize > (1024 * 12)) {
                                // Callbacks can arrive on other threads at once, so this total
                                // and the list are updated under the loader's lock.
                                synchronized (YStCacheLoader.this) {
                                    mTotalIntrenalSize += pStats.cacheSize;
                                    YStCacheData cacheData = new YStCacheData(
                                            YStCacheData.CacheType.INTERNAL,
                                            packageInfo.applicationInfo.loadLabel(packageManager).toString(),
                                            packageInfo.packageName,
                                            pStats.cacheSize);
                                    mInternalList.add(cacheData);
                                }
                            }

                            // Progress comes from this package's position in the installed list,
                            // not from how many callbacks have completed so far.
                            new Handler(context.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onProgressInternalLoad(
                                                getParcent(index, packageInfos.size()));
                                    }
                                }
                            });

                        } finally {
                            countDownLatch.countDown();
                        }
                    }
                }});
            } catch (final Exception e) {
                e.printStackTrace();
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onError(e);
                        }
                    }
                });
                return false;
            }
        }

        try {
            countDownLatch.await();
        } catch (final InterruptedException e) {
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onError(e);
                    }
                }
            });
            return false;
        }

        // Posted only after every callback has counted down, so the final progress value is always
        // 100 on success.
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onProgressInternalLoad(100);
                }
            }
        });

        return true;
    }

    /**
     * Sums the external cache directory of each installed package and records those above
     * EMPTY_FOLDER_SIZE. Always returns true. If this app has no external cache directory, it
     * posts a warning and progress 100, then returns with an empty list.
     */
    private boolean loadExternalCacheSync(final Context context, final CacheLoadProcessListener listener) {

        // reset
        mTotalExternalSize = 0;
        mExternalList = new ArrayList<>();

        final PackageManager packageManager = context.getPackageManager();

        // Null when no external cache directory is available, which is handled below.
        File rootCacheDir = context.getExternalCacheDir();

        final List<PackageInfo> packageInfos = packageManager.getInstalledPackages(
                PackageManager.GET_META_DATA);

        if (rootCacheDir == null) {
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onWarning("SD\u30ab\u30fc\u30c9\u304c\u8a8d\u8b58\u3067\u304d\u307e\u305b\u3093");
                        listener.onProgressExternalLoad(100);
                    }
                }
            });
            return true;
        }

        for (int i = 0; i < packageInfos.size(); i++) {

            final int index = i;
            PackageInfo packageInfo = packageInfos.get(i);
            // derive each package's cache dir from this app's own external cache path
            File cacheDir = new File(rootCacheDir.getAbsolutePath().replace(context.getPackageName(), packageInfo.packageName));

            // The path is formed by replacing every occurrence of this app's package name; a path
            // ending in Android/data/<own package>/cache becomes one ending in Android/data/<other
            // package>/cache. Packages without such a directory are skipped and post no progress.
            if (cacheDir.exists() && cacheDir.isDirectory()) {

                long size = getSize(cacheDir);

                if (size > EMPTY_FOLDER_SIZE) {
                    // This loop runs on a single thread, so unlike the internal total it needs no
                    // lock.
                    mTotalExternalSize += size;
                    YStCacheData cacheData = new YStCacheData(
                            YStCacheData.CacheType.EXTERNAL,
                            packageInfo.applicationInfo.loadLabel(packageManager).toString(),
                            packageInfo.packageName,
                            size,
                            cacheDir);
                    mExternalList.add(cacheData);
                }

                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onProgressExternalLoad(getParcent(index, packageInfos.size()));
                        }
                    }
                });

            }
        }

        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onProgressExternalLoad(100);
                }
            }
        });

        return true;
    }

    /**
     * Recursively adds each child's size to the entry's own length(). For example, a directory
     * whose entry length is 4096 and which holds files of 100 and 200 bytes gives 4396, just above
     * the 4096 threshold. A null listFiles result adds nothing for the children.
     */
    private long getSize(File file) {
        long size = 0;
        if (file != null) {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        size += getSize(files[i]);
                    }
                }
            }
            size += file.length();
        }
        return size;
    }

    // percentage rounded up to the next multiple of 5
    private int getParcent(int currPos, int totalSize) {
        // Worked examples: index 3 of 7 gives 42.857, truncated to 42, and since 42 % 5 = 2 the
        // result rounds up to 45. Index 7 of 20 gives 35, which is kept as is. The first package,
        // with index 0, always reports 0, and callers only reach this inside loops, so totalSize
        // is above zero.
        double progress = ((double) currPos / (double) totalSize) * 100;

        int parcent = (int)(progress);
        if ((parcent % 5) > 0) {
            parcent = ((parcent / 5) + 1) * 5;
        }

        return parcent;
    }
}
