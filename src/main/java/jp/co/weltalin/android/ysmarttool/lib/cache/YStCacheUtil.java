/*
 * Static entry points that forward to the single shared loader and cleaner. cleanCache and
 * cleanExternalCache reject a null or empty external list by calling onError directly on the
 * caller's thread. They do this only when a listener is given; with a null listener, the list goes
 * to the cleaner unchecked.
 */
package jp.co.weltalin.android.ysmarttool.lib.cache;

import android.content.Context;

import java.util.List;

import jp.co.weltalin.android.ysmarttool.lib.cache.data.YStCacheData;
import jp.co.weltalin.android.ysmarttool.lib.cache.listener.CacheCleanProcessListener;
import jp.co.weltalin.android.ysmarttool.lib.cache.listener.CacheLoadProcessListener;

public final class YStCacheUtil {

    private YStCacheUtil() {
    }

    /**
     * Returns immediately; progress and the YStCache result arrive on the main looper through the
     * listener.
     */
    public static void loadCache(Context context, CacheLoadProcessListener listener) {
        YStCacheLoader.getInstance().loadCache(context, listener);
    }

    public static void cleanCache(Context context, List<YStCacheData> externals, CacheCleanProcessListener listener) {

        if ((externals == null || externals.size() == 0) && listener != null) {
            listener.onError(new IllegalArgumentException("external list is empty"));
            return;
        }
        YStCacheCleaner.getInstance().cleanCache(context, externals, listener);
    }

    public static void cleanInternalCache(Context context, CacheCleanProcessListener listener) {
        YStCacheCleaner.getInstance().cleanInternalCache(context, listener);
    }

    public static void cleanExternalCache(Context context, List<YStCacheData> externals, CacheCleanProcessListener listener) {

        if ((externals == null || externals.size() == 0) && listener != null) {
            listener.onError(new IllegalArgumentException("external list is empty"));
            return;
        }
        YStCacheCleaner.getInstance().cleanExternalCache(context, externals, listener);
    }

}
