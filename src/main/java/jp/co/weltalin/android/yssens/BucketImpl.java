package jp.co.weltalin.android.yssens;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import java.util.Properties;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The test-id bucket behind YSSensBucket. It asks the bucket server which test id the device's B
 * cookie falls in, and keeps that id with the time of the success in the app's preferences.
 */
public class BucketImpl {

    /**
     * The bucket server, "host" or "host:port". The scheme follows the sensor's secure transport.
     */
    public static String host = "bucket.example";

    /**
     * Renaming the file or its keys loses every test id already kept.
     */
    private static final String PREFS_NAME = "YSSensBucket";
    private static final String KEY_TEST_ID = "testId";
    private static final String KEY_LAST_SUCCESS = "lastSuccessMillis";
    private static final int DEFAULT_INTERVAL_IN_HOUR = 24;
    private static final int DEFAULT_TIMEOUT_IN_SEC = 10;

    /**
     * @return the kept test id, or "" when none is kept or the sensor has no context yet
     */
    String getTestId() {
        Context context = SensorCore.getInstance().context;
        // Gives "" rather than null, so callers need no null check.
        return context == null ? "" : prefs(context).getString(KEY_TEST_ID, "");
    }

    /**
     * Asks for a test id unless the kept one is younger than the interval.
     *
     * @param prop CONFIG_KEY_INTERVAL_IN_HOUR and CONFIG_KEY_TIMEOUT_IN_SEC, or null for the defaults
     * @return one of YSSensBucket's codes
     */
    int requestTestId(Properties prop) {
        SensorCore core = SensorCore.getInstance();
        // Checked before the options, so an unstarted sensor reports this code even when the
        // options are bad.
        if (!core.isStarted()) {
            SensorUtils.logError(ErrorCategory.USAGE, LogCategory.ORDER,
                    "YSmartSensor.start() を実行してからメソッド requestTestID() を呼んで下さい。");
            return YSSensBucket.YSmartSensorNotStarted;
        }
        Integer intervalInHour = option(prop, YSSensBucket.CONFIG_KEY_INTERVAL_IN_HOUR, DEFAULT_INTERVAL_IN_HOUR);
        Integer timeoutInSec = option(prop, YSSensBucket.CONFIG_KEY_TIMEOUT_IN_SEC, DEFAULT_TIMEOUT_IN_SEC);
        // An invalid option stops here, before the preferences or the network are touched.
        if (intervalInHour == null || timeoutInSec == null) {
            return YSSensBucket.invalidOption;
        }

        SharedPreferences prefs = prefs(core.context);
        boolean kept = SensorUtils.isNotEmpty(prefs.getString(KEY_TEST_ID, ""));
        // A long multiply, so no int overflow: 24 h gives 86,400,000 ms. An interval of 0 always
        // asks. If the clock moved back, the difference goes negative and the kept id counts as
        // fresh.
        if (kept && System.currentTimeMillis() - prefs.getLong(KEY_LAST_SUCCESS, 0) < intervalInHour * DateUtils.HOUR_IN_MILLIS) {
            return YSSensBucket.keepWithSuccess;
        }
        String bcookie = new YSSensPvRequest(core.context).getBcookie();
        if (!SensorUtils.isNotEmpty(bcookie)) {
            SensorUtils.logErrorMessage("B cookie がないため、テストIDを取得できません");
            // A failure never removes the kept id; the code only says whether one is still kept.
            return kept ? YSSensBucket.keepWithFailureNoBCookie : YSSensBucket.emptyWithFailureNoBCookie;
        }
        if (!core.isNetworkAvailable()) {
            SensorUtils.logErrorMessage("ネットワークが利用できないため、テストIDを取得できません");
            return kept ? YSSensBucket.keepWithFailureOffline : YSSensBucket.emptyWithFailureOffline;
        }
        String testId = fetch(core, bcookie, timeoutInSec);
        if (testId == null) {
            return kept ? YSSensBucket.keepWithFailureRequestError : YSSensBucket.emptyWithFailureRequestError;
        }
        // apply writes to disk later, but the preferences in memory change at once, so getTestId
        // sees the new id.
        prefs.edit().putString(KEY_TEST_ID, testId).putLong(KEY_LAST_SUCCESS, System.currentTimeMillis()).apply();
        return YSSensBucket.updateWithSuccess;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return the option's value, the default when it is not given, or null when it is not a whole
     *     number of 0 or more
     */
    private static Integer option(Properties prop, String key, int defaultValue) {
        Object value = prop == null ? null : prop.get(key);
        if (value == null) {
            return defaultValue;
        }
        // Negative numbers are rejected; 0 is accepted for both options.
        if (!SensorUtils.isInteger(value.toString()) || Integer.parseInt(value.toString()) < 0) {
            SensorUtils.logError(ErrorCategory.USAGE, LogCategory.CONFIG,
                    key + " には 0 以上の整数を指定してください（" + value + "）");
            return null;
        }
        return Integer.valueOf(value.toString());
    }

    /**
     * Asks the bucket server for the B cookie's test id.
     *
     * @return the test id, or null when the request fails
     */
    private String fetch(SensorCore core, String bcookie, int timeoutInSec) {
        BasicHttpParams params = new BasicHttpParams();
        // 10 s becomes 10,000 ms. A timeout of 0 means no timeout in this client. Values above
        // 2,147,483 s overflow int.
        HttpConnectionParams.setConnectionTimeout(params, timeoutInSec * 1000);
        HttpConnectionParams.setSoTimeout(params, timeoutInSec * 1000);
        DefaultHttpClient client = new DefaultHttpClient(params);
        try {
            // host may carry a port, e.g. "host:8080".
            HttpGet get = new HttpGet((core.isSecureTransport() ? "https://" : "http://") + host + "/v1/bucket");
            get.setHeader("Cookie", "B=" + bcookie);
            HttpResponse response = client.execute(get);
            int status = response.getStatusLine().getStatusCode();
            // Read before the status check, so failed answers are logged too.
            String body = EntityUtils.toString(response.getEntity(), "UTF-8");
            SensorUtils.logDebug("テストID取得 : " + status + " " + body);
            if (status == HttpStatus.SC_OK) {
                // optString gives "" for a missing key, which falls through to the failure path.
                String testId = new JSONObject(body).optString("testId");
                if (SensorUtils.isNotEmpty(testId)) {
                    return testId;
                }
            }
        } catch (Exception e) {
            SensorUtils.logErrorMessage(SensorUtils.stackTraceToString(e));
        } finally {
            // Runs on every path, so the client's connections are released whether the request
            // worked or not.
            client.getConnectionManager().shutdown();
        }
        // Reached on a non-200 status, an empty test id, or an exception.
        SensorUtils.logErrorMessage("テストIDの取得に失敗しました");
        return null;
    }
}
