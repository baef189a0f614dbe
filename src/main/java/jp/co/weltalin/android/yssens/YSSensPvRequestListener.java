/*
 * Adapts PvRequestListener so subclasses receive failures as YSSensPvRequestErrorInfo:
 * requestFailed converts the PvError and calls the abstract requestFail, while requestStart and
 * requestSuccess stay abstract.
 */
package jp.co.weltalin.android.yssens;

import jp.co.weltalin.pv.PvError;
import jp.co.weltalin.pv.PvRequestListener;

public abstract class YSSensPvRequestListener implements PvRequestListener {
    public YSSensPvRequestListener(){
    }

    @Override
    abstract public void requestStart();

    @Override
    abstract public void requestSuccess();

    @Override
    public void requestFailed(final PvError error) {
        requestFail(YSSensPvRequestErrorInfo
                .fromYJPvErrorInfo(error));
    }

    abstract public void requestFail(YSSensPvRequestErrorInfo error);
}
