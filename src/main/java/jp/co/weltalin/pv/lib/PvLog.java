package jp.co.weltalin.pv.lib;

import android.util.Log;

/**
 * The page-view library's log. Silent until debug output is turned on.
 */
public class PvLog {

    static final String TAG = "PvLog";

    /**
     * volatile, so a switch made on one thread applies to logging on the others.
     */
    private static volatile boolean debugEnabled = false;

    public static void setDebugEnabled(final boolean enabled) {
        debugEnabled = enabled;
    }

    static void d(final String message) {
        if (debugEnabled) {
            Log.d(TAG, message);
        }
    }

    static void e(final String message) {
        // Errors are dropped too while debug output is off.
        if (debugEnabled) {
            Log.e(TAG, message);
        }
    }
}
