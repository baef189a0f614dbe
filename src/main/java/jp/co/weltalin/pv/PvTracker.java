/*
 * Singleton entry point for sending page views. sendPageView fills in a fixed space ID, optionally
 * throttles, and posts a PvStartTask to the main looper. That task creates the session and
 * identifier objects this class reads through getSessionId, getDeviceId, resume and pause. Until
 * the first task has run, those getters return null and resume and pause do nothing.
 */
package jp.co.weltalin.pv;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import jp.co.weltalin.pv.lib.BCookieManager;
import jp.co.weltalin.pv.lib.PvLog;
import jp.co.weltalin.pv.lib.UserAgentProvider;

public class PvTracker {

    UserAgentProvider identifier;

    BCookieManager session;

    /**
     * The value -1 lets the first throttled send through, because any current time minus -1
     * exceeds 5000.
     */
    private long lastRequestTime = -1;
    
    PvRequestListener listener;

    private static PvTracker instance;

    private PvTracker() {
    }

    public static synchronized PvTracker getInstance() {
        if (instance == null) {
            instance = new PvTracker();
        }
        return instance;
    }

    private void setLastRequestTime(final long time) {
        lastRequestTime = time;
    }

    private void sendPv(final Context context, final String spaceId, final String itemId, final String url,
    final String ref, final boolean doThrottle, final boolean isDebugEnabled) {
        if (!shouldSend(doThrottle)) {
            return;
        }
        PvLog.setDebugEnabled(isDebugEnabled);
        // Posting to the main looper lets callers send from any thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new PvStartTask(PvTracker.this, context, 
            spaceId, itemId, url, ref, isDebugEnabled));
    }

    // doThrottle時は前回の送信から5秒経過していなければ送信しない
    private boolean shouldSend(boolean doThrottle) {
        // Only throttled sends read or update the timestamp. Example: with the last send at 10000
        // ms, a call at 13000 ms gives 3000, which is not over 5000, so nothing is sent and the
        // timestamp stays 10000. A call at 15001 is sent and records 15001.
        if (doThrottle) {
            if (isThrottled()) {
                setLastRequestTime(now());
            } else {
                return false;
            }   
        }
        return true;
    }

    private long getLastRequestTime() {
        return lastRequestTime;
    }

    private long now() {
        return System.currentTimeMillis();
    }

    private boolean isThrottled() {
        return now() - getLastRequestTime() > 5000;
    }

    /**
     * ページ表示終了
     * 
     * @param context
     */
    public void pause(final Context context) {
        if (this.session != null) {
            this.session.stopSync();
        }
    }

    /**
     * doThrottleがtrueの場合、前回の送信から5秒以内のリクエストはAPIには送信されません。
     * 
     * @param context
     * @param itemId
     *            PV タグID
     * @param premiumParam
     *            プレミアムパラメータ
     */
    public void sendPageView(final Context context,
            final String itemId, final String premiumParam, final boolean doThrottle, final boolean isDebugEnabled) {
        // Arguments are positional: "pv" fills itemId, itemId fills url and premiumParam fills
        // ref. The task therefore gets "pv" as title, itemId as url and premiumParam as extra.
        sendPv(context, "20259", "pv", itemId, premiumParam, doThrottle, isDebugEnabled);
    }

    public void setListener(PvRequestListener listener) {
        this.listener = listener;
    }

    /**
     * セッションID取得
     * 
     * @return セッションID
     */
    public String getSessionId() {
        return this.session == null ? null : this.session.getBcookie();
    }

    /**
     * ページ表示開始
     * 
     * @param context
     */
    public void resume(final Context context) {
        if (this.session != null) {
            this.session.startSync(context);
        }
    }

    /**
     * デバイスID取得
     * 
     * @return デバイスID
     */
    public String getDeviceId() {
        return this.identifier == null ? null : this.identifier.getUserAgent();
    }

    public String getAppInfo(Context context) {
        // Reads through the static BCookieManager.loadBCookie with the given context, so it does
        // not depend on session having been set.
        return BCookieManager.loadBCookie(context);
    }
}
