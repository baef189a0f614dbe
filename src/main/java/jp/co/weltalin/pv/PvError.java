/*
 * Describes a failed request with one of the negative error codes below, a message and, where one
 * applies, an HTTP status code. Instances are the value passed to PvRequestListener.requestFailed.
 */
package jp.co.weltalin.pv;

public class PvError {

    /**
     * Error codes are negative and distinct, running from -1 to -9.
     */
    public static final int UNSUPPORTED_ENCODING_ERROR = -1;

    public static final int AAG_REQUEST_ERROR = -2;

    public static final int HTTP_ERROR = -3;

    public static final int RESPONSE_JSON_PARSE_ERROR = -4;

    public static final int AD_STATUS_ERROR = -5;

    public static final int AD_JSON_PARSE_ERROR = -6;

    public static final int CSC_URL_NOT_EXIST_ERROR = -7;

    public static final int CSC_REQUEST_ERROR = -8;

    public static final int AAG_ERROR = -9;

    private int mErrorCode;

    private String mErrorMessage = "no message";

    /**
     * Stays -1 unless the three-argument constructor or setHttpStatusCode supplies a status.
     */
    private int mHttpStatusCode = -1;

    public PvError(final int errorCode, final String errorMessage) {
        this.mErrorCode = errorCode;
        this.mErrorMessage = errorMessage;
    }

    public PvError(final int errorCode, final String errorMessage,
            final int httpStatusCode) {
        this.mErrorCode = errorCode;
        this.mErrorMessage = errorMessage;
        this.mHttpStatusCode = httpStatusCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public int getHttpStatusCode() {
        return mHttpStatusCode;
    }

    public void setErrorCode(final int mErrorCode) {
        this.mErrorCode = mErrorCode;
    }

    public void setErrorMessage(final String mErrorMessage) {
        this.mErrorMessage = mErrorMessage;
    }

    public void setHttpStatusCode(final int mHttpStatusCode) {
        this.mHttpStatusCode = mHttpStatusCode;
    }
}
