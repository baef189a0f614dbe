/*
 * Gets a test ID from BucketImpl and returns result codes defined as constants: zero and one on
 * success, small negatives, values near -100 and values near -200 for failure cases. Each call
 * catches any Throwable and logs it, then returns a fallback.
 */
package jp.co.weltalin.android.yssens;

import java.util.Properties;

public class YSSensBucket
{
    BucketImpl bucketImpl = new BucketImpl();

    public static final int updateWithSuccess = 0;
    public static final int keepWithSuccess = 1;
    public static final int keepWithFailureNoBCookie = -1;
    public static final int keepWithFailureOffline = -2;
    public static final int keepWithFailureRequestError = -3;
    public static final int emptyWithFailure = -100;
    public static final int emptyWithFailureNoBCookie = -101;
    public static final int emptyWithFailureOffline = -102;
    public static final int emptyWithFailureRequestError = -103;
    public static final int invalidOption = -200;
    public static final int YSmartSensorNotStarted = -201;
    public static final String CONFIG_KEY_INTERVAL_IN_HOUR = "YSSensBucketConfigKeyIntervalInHour";
    public static final String CONFIG_KEY_TIMEOUT_IN_SEC = "YSSensBucketConfigKeyTimeoutInSec";

    public String getTestID() {
        // Stays "" when getTestId throws.
        String testId = "";
        try {
            testId = bucketImpl.getTestId();
        } catch (Throwable t) {
            SensorUtils.logException("YSSensBucket.getTestID", t);
        }
        return testId;
    }

    public int requestTestID() {
        // The fallback code YSmartSensorNotStarted is returned whenever requestTestId throws.
        int ret = YSSensBucket.YSmartSensorNotStarted;
        try {
            // null means no options are given.
            ret = bucketImpl.requestTestId(null);
        } catch (Throwable t) {
            SensorUtils.logException("YSSensBucket.requestTestID", t);
        }
        return ret;
    }

    public int requestTestID(Properties prop) {
        // The Properties object is handed over unchanged; a null here behaves like the no-argument
        // form.
        int ret = YSSensBucket.YSmartSensorNotStarted;
        try {
            ret = bucketImpl.requestTestId(prop);
        } catch (Throwable t) {
            SensorUtils.logException("YSSensBucket.requestTestID", t);
        }
        return ret;
    }

} // class YSSensBucket
