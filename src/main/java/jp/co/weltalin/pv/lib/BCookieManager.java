package jp.co.weltalin.pv.lib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One page-view session's B cookie. While synced (startSync until stopSync), the cookie is kept in
 * the app's storage, where loadBCookie reads it back. The cookie that the device last got, from
 * any session, is sent with the next page view (lastBcookie).
 */
public class BCookieManager {

    private static final String PREFS_NAME = "jp.co.weltalin.pv.bcookie";

    private static final String KEY_BCOOKIE = "B";

    /** The B cookie that the device last got from the server in this process, or null. */
    private static volatile String deviceBcookie;

    /**
     * volatile, so a cookie written on one thread is seen by reads on another.
     */
    private volatile String bcookie;

    private volatile Context syncContext;

    public BCookieManager() {
    }

    public String getBcookie() {
        return bcookie;
    }

    void setBcookie(final String bcookie) {
        this.bcookie = bcookie;
        // Shared by every manager in the process: the last cookie set wins, whichever session set
        // it.
        deviceBcookie = bcookie;
        // Read once into a local, so a stopSync in between cannot turn it null before save.
        final Context context = syncContext;
        if (context != null) {
            save(context, bcookie);
        }
    }

    /**
     * Keeps the current cookie, and any that the server sets until stopSync, in the app's storage.
     */
    public void startSync(final Context context) {
        syncContext = context;
        // Saves the current cookie at once, so storage matches even if the server sets no new one.
        if (bcookie != null) {
            save(context, bcookie);
        }
    }

    public void stopSync() {
        syncContext = null;
    }

    /**
     * The B cookie that the device last got, else the one kept in the app's storage, or null.
     */
    static String lastBcookie(final Context context) {
        final String bcookie = deviceBcookie;
        // Memory comes first. Storage is used only while this process has got no cookie yet, for
        // example just after a restart.
        return bcookie != null ? bcookie : loadBCookie(context);
    }

    public static String loadBCookie(final Context context) {
        // Null when nothing has been saved.
        return prefs(context).getString(KEY_BCOOKIE, null);
    }

    private static void save(final Context context, final String bcookie) {
        // apply writes to disk later, but later reads through these preferences see the new value
        // at once.
        prefs(context).edit().putString(KEY_BCOOKIE, bcookie).apply();
    }

    private static SharedPreferences prefs(final Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
