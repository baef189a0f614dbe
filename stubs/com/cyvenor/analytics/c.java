// Stand-in for the ad network's coupon factory: the network is not here. It builds the coupon
// interstitial view (e).
package com.cyvenor.analytics;

import android.content.Context;

final class c {
    c(Context context) {
    }

    e a(Context context, int type) {
        return new e();
    }
}
