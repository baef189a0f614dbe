/*
 * Wraps the PvTracker singleton for sending page views, looking up the cookie ID, and pausing or
 * resuming the tracker, using the Context given at construction. The constructor turns on a test
 * flag when SensorCore's YQL server setting is anything but "production", and every sendPageView
 * call carries that flag. Each method catches any Throwable, prints its stack trace into a string
 * and logs it with SensorUtils.logErrorMessage, so failures never reach the caller.
 */
package jp.co.weltalin.android.yssens;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;

import jp.co.weltalin.pv.PvTracker;

public class YSSensPvRequest {

    /**
     * Field initializers run before the constructor's try block, so a failure in getInstance is
     * not caught there.
     */
    private final PvTracker yjPvLibrary = PvTracker.getInstance();
    // pvリクエスト用のContext
    private Context mContext = null;
    // YJ pvクライアントライブラリ側testフラグ
    private boolean test = false;

    public YSSensPvRequest(final Context context) {
        try {
            this.mContext = context;

            // If getYqlServer returns null, equals throws, the error is logged, and test stays
            // false while mContext is already set.
            if (!SensorCore.getInstance().getYqlServer().equals("production")) {
                this.test = true;
            }
        } catch (final Throwable throwable) {
            final StringWriter stringWriter = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(stringWriter);
            throwable.printStackTrace(printWriter);
            printWriter.flush();
            SensorUtils.logErrorMessage(stringWriter.toString());
        }
    }

    final public String getBcookie() {
        // Returns null when both lookups yield nothing or either one throws.
        String bcookie = null;
        try {
            // cookieIDを取得する
            bcookie = yjPvLibrary.getSessionId();
            if (bcookie == null) {
                // 取得できない場合はContextを渡して取得
                bcookie = yjPvLibrary.getAppInfo(mContext);
            }
        } catch (final Throwable throwable) {
            final StringWriter stringWriter = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(stringWriter);
            throwable.printStackTrace(printWriter);
            printWriter.flush();
            SensorUtils.logErrorMessage(stringWriter.toString());
        }
        return bcookie;
    }

    final public void pvRequest(final String action, final String data) {
        try {
            // Defaults now to false.
            pvRequest(action, data, false);
        } catch (final Throwable throwable) {
            final StringWriter stringWriter = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(stringWriter);
            throwable.printStackTrace(printWriter);
            printWriter.flush();
            SensorUtils.logErrorMessage(stringWriter.toString());
        }
    }

    final public void pvRequest(final String action, String data, final boolean now) {
        try {
            // Every page view carries the test flag fixed at construction.
            this.yjPvLibrary.sendPageView(mContext, action, data, now, test);
        } catch (final Throwable throwable) {
            final StringWriter stringWriter = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(stringWriter);
            throwable.printStackTrace(printWriter);
            printWriter.flush();
            SensorUtils.logErrorMessage(stringWriter.toString());
        }
    }

    final public void setYSSensPvRequestListener(final YSSensPvRequestListener listener) {
        try {
            // The listener is passed straight to the tracker, which is possible because
            // YSSensPvRequestListener implements PvRequestListener.
            this.yjPvLibrary.setListener(listener);
        } catch (final Throwable throwable) {
            final StringWriter stringWriter = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(stringWriter);
            throwable.printStackTrace(printWriter);
            printWriter.flush();
            SensorUtils.logErrorMessage(stringWriter.toString());
        }
    }

    final public void startBcookieSync() {
        try {
            // The tracker's resume starts the cookie sync.
            yjPvLibrary.resume(mContext);
        } catch (final Throwable throwable) {
            final StringWriter stringWriter = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(stringWriter);
            throwable.printStackTrace(printWriter);
            printWriter.flush();
            SensorUtils.logErrorMessage(stringWriter.toString());
        }
    }

    final public void stopBcookieSync() {
        try {
            // The tracker's pause stops the cookie sync.
            yjPvLibrary.pause(mContext);
        } catch (final Throwable throwable) {
            final StringWriter stringWriter = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(stringWriter);
            throwable.printStackTrace(printWriter);
            printWriter.flush();
            SensorUtils.logErrorMessage(stringWriter.toString());
        }
    }
}
