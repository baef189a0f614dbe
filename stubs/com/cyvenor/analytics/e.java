// Stand-in for the ad network's coupon interstitial view: with no network, the coupon counts as
// loaded once built. It holds the listener, calls onShow when shown and onDismiss(method) when
// dismissed, and tracks whether it is showing.
package com.cyvenor.analytics;

import android.app.Activity;

final class e {
    private CouponListener listener;
    private boolean showing;

    CouponListener d() {
        return listener;
    }

    void a(CouponListener listener) {
        this.listener = listener;
    }

    boolean i() {
        return true;
    }

    boolean j() {
        return showing;
    }

    void a(Activity activity) {
        showing = true;
        listener.onShow();
    }

    void a(int method) {
        if (showing) {
            showing = false;
            listener.onDismiss(method);
        }
    }
}
