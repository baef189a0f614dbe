package jp.co.weltalin.android.ysmarttool.lib.cache;

import android.content.Context;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.os.Handler;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import jp.co.weltalin.android.ysmarttool.lib.cache.data.YStCacheData;
import jp.co.weltalin.android.ysmarttool.lib.cache.listener.CacheCleanProcessListener;

/**
 * Single shared instance that clears the internal caches of all apps and the external cache
 * folders of a scan. Each job runs on a background thread and returns at once; all listener
 * callbacks are posted to the main looper, as the loader's are, and a null listener simply
 * receives nothing.
 */
final class YStCacheCleaner {

    /**
     * Created when the class loads; there is no per-call state, so one instance serves every
     * caller.
     */
    private static final YStCacheCleaner sInstance = new YStCacheCleaner();

    private YStCacheCleaner() {
    }

    public static YStCacheCleaner getInstance() {
        return sInstance;
    }

    /**
     * Clears the internal caches, then the external folders, then sends one onFinish. A failure
     * in either step sends onError and stops there.
     */
    public void cleanCache(final Context context, final List<YStCacheData> externals, final CacheCleanProcessListener listener) {
        // Each call gets its own thread. Two calls made together are not ordered against each
        // other.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The && means the external step runs only after the internal step succeeded.
                if (cleanInternalCacheSync(context, listener) && cleanExternalCacheSync(context, externals, listener)) {
                    postFinish(context, listener);
                }
            }
        }).start();
    }

    public void cleanInternalCache(final Context context, final CacheCleanProcessListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (cleanInternalCacheSync(context, listener)) {
                    postFinish(context, listener);
                }
            }
        }).start();
    }

    public void cleanExternalCache(final Context context, final List<YStCacheData> externals, final CacheCleanProcessListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (cleanExternalCacheSync(context, externals, listener)) {
                    postFinish(context, listener);
                }
            }
        }).start();
    }

    /**
     * Asks the package manager for more free space than any device has, so that it frees the
     * cache of every app. The call throws when this app may not clear caches; no observer is
     * passed, since the freeing goes on in the package manager after the call returns.
     */
    private boolean cleanInternalCacheSync(final Context context, final CacheCleanProcessListener listener) {
        try {
            final PackageManager packageManager = context.getPackageManager();

            // hidden API, reached by reflection
            final Method method = packageManager.getClass().getMethod(
                    "freeStorageAndNotify",
                    long.class,
                    IPackageDataObserver.class
            );
            method.invoke(packageManager, Long.MAX_VALUE, null);
        } catch (final Exception e) {
            e.printStackTrace();
            postError(context, listener, e);
            return false;
        }

        // Posted only when the call did not throw. The caches may still be freeing at this point.
        post(context, listener, new Runnable() {
            @Override
            public void run() {
                listener.onFinishInternal();
            }
        });
        return true;
    }

    /**
     * Deletes everything inside each EXTERNAL entry's folder, keeping the folder itself, and
     * reports progress after each entry.
     */
    private boolean cleanExternalCacheSync(final Context context, final List<YStCacheData> externals, final CacheCleanProcessListener listener) {
        try {
            // A null externals list throws here and is reported through onError. An empty list
            // posts no progress and goes straight to onFinishExternal.
            for (int i = 0; i < externals.size(); i++) {
                final YStCacheData cacheData = externals.get(i);
                // Skipped entries still count in the size below, so progress can end under 100.
                if (cacheData.getType() != YStCacheData.CacheType.EXTERNAL) {
                    continue;
                }
                // An EXTERNAL entry with a null folder throws here, which ends the loop with
                // onError.
                deleteChildren(cacheData.getCacheDir());

                // Integer division rounds down: entry index 1 of 3 gives 2 * 100 / 3 = 66.
                final int progress = (i + 1) * 100 / externals.size();
                post(context, listener, new Runnable() {
                    @Override
                    public void run() {
                        listener.onProgressExternalClean(progress, cacheData);
                    }
                });
            }
        } catch (final Exception e) {
            e.printStackTrace();
            postError(context, listener, e);
            return false;
        }

        post(context, listener, new Runnable() {
            @Override
            public void run() {
                listener.onFinishExternal();
            }
        });
        return true;
    }

    /**
     * Depth first, so each folder is already empty when its own delete runs. A file or unreadable
     * folder lists as null, which ends the recursion. Failed deletes are not reported.
     */
    private void deleteChildren(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteChildren(file);
                file.delete();
            }
        }
    }

    private void postFinish(Context context, final CacheCleanProcessListener listener) {
        post(context, listener, new Runnable() {
            @Override
            public void run() {
                listener.onFinish();
            }
        });
    }

    private void postError(Context context, final CacheCleanProcessListener listener, final Exception e) {
        post(context, listener, new Runnable() {
            @Override
            public void run() {
                listener.onError(e);
            }
        });
    }

    private void post(Context context, CacheCleanProcessListener listener, Runnable callback) {
        // With a null listener the cleaning still happens and nothing is posted.
        if (listener != null) {
            // Every callback goes to the same main looper, so callbacks posted from one job's
            // thread arrive in the order they were posted.
            new Handler(context.getMainLooper()).post(callback);
        }
    }
}
