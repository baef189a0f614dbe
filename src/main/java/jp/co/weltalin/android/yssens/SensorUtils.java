package jp.co.weltalin.android.yssens;

import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * The sensor's logging and small helpers. Everything is logged under the tag "YSmartSensor";
 * debug lines only when the config's CONFIG_KEY_CONSOLE_LOG is "1".
 */
final class SensorUtils {
    static final String TAG = "YSmartSensor";

    private SensorUtils() {
    }

    static boolean isNotEmpty(String str) {
        return str != null && str.length() > 0;
    }

    /**
     * Null also gives false, since parseInt throws NumberFormatException for it, as it does for
     * values outside the int range such as "2147483648".
     */
    static boolean isInteger(String str) {
        try {
            Integer.parseInt(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Joins the items' strings with the separator, e.g. [3, 7, 9] and ',' give "3,7,9". */
    static String joinWithSeparator(List list, char separator) {
        // An empty list gives "". A separator goes in only once something has been appended, so
        // ["", "a"] gives "a", not ",a".
        StringBuilder sb = new StringBuilder();
        for (Object item : list) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(item);
        }
        return sb.toString();
    }

    static String stackTraceToString(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    static void logDebug(String message) {
        // The console-log setting is read from SensorCore on every call.
        if (SensorCore.getInstance().isConsoleLog()) {
            Log.d(TAG, message);
        }
    }

    static void logWarning(String message) {
        Log.w(TAG, message);
    }

    static void logErrorMessage(String message) {
        Log.e(TAG, message);
    }

    /** Logs as "USAGE PRMCONTEXT message", the form YSmartSensor's own error logs take. */
    static void logError(ErrorCategory error, LogCategory category, String message) {
        Log.e(TAG, error + " " + category + " " + message);
    }

    static void logException(String where, Throwable t) {
        Log.e(TAG, where + ": " + stackTraceToString(t));
    }

    /** The cookies sent with the logs: the page-view library's B cookie, when there is one. */
    static Map<String, String> getCookies() {
        Map<String, String> cookies = new HashMap<String, String>();
        String bcookie = new YSSensPvRequest(SensorCore.getInstance().context).getBcookie();
        if (isNotEmpty(bcookie)) {
            cookies.put("B", bcookie);
        }
        return cookies;
    }

    /** The device's offset from UTC in minutes, now, e.g. "540" in Japan. */
    static String getTimezoneOffset() {
        // getOffset counts any daylight saving in force now. The division truncates toward zero:
        // -12600000 ms (UTC-3:30) gives "-210".
        return String.valueOf(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / DateUtils.MINUTE_IN_MILLIS);
    }

    /** The platform's HTTP user agent, or null when it has none. */
    static String getUserAgent() {
        return System.getProperty("http.agent");
    }

    static String toEncodedString(byte[] bytes) {
        // NO_WRAP gives one line, with no line breaks in the output.
        return Base64Encoder.encode(bytes, Base64.NO_WRAP);
    }
}
