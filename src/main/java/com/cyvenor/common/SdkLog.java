package com.cyvenor.common;

import android.util.Log;

/**
 * The SDK's log: debug lines under the caller's tag or the SDK's own, errors under the SDK's.
 */
public final class SdkLog {
    /**
     * Used by d(String) and e(String); d(tag, msg) logs under the caller's tag instead.
     */
    private static final String TAG = "Cyvenor";

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * Errors have no tag overload, so they always appear under TAG.
     */
    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
