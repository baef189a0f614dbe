/*
 * Callbacks for a coupon view, with dismiss codes for onDismiss and reason codes for
 * onShowNotPossible; both sets run 0 to 3, so equal numbers mean different things.
 */
package com.cyvenor.analytics;

public interface CouponListener {
    int DISMISS_BACK_BUTTON = 0;
    int DISMISS_CLOSE_BUTTON = 1;
    int DISMISS_OUTSIDE = 2;
    int DISMISS_METHOD_CALL = 3;

    int SHOW_ERROR_NO_COUPON = 0;
    int SHOW_ERROR_GUI = 1;
    int SHOW_ERROR_NO_VALID_COUPON = 2;
    int SHOW_NOTICE_COUPON_NOT_LOADED = 3;

    void onDismiss(int method);
    void onShow();
    void onTouch();
    void onShowNotPossible(int reason);
}
