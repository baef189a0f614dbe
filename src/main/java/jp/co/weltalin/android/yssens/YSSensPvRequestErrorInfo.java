/*
 * Copies a PvError's code, message and HTTP status into a new instance of this subclass, which
 * starts from code 0 and an empty message.
 */
package jp.co.weltalin.android.yssens;

import jp.co.weltalin.pv.PvError;

public class YSSensPvRequestErrorInfo extends PvError{
    public YSSensPvRequestErrorInfo() {
        super(0,"");
    };

    static YSSensPvRequestErrorInfo fromYJPvErrorInfo(PvError error) {
        YSSensPvRequestErrorInfo yssensError = new YSSensPvRequestErrorInfo();

        yssensError.setErrorCode(error.getErrorCode());
        yssensError.setErrorMessage(error.getErrorMessage());
        yssensError.setHttpStatusCode(error.getHttpStatusCode());

        return yssensError;
    }
}
