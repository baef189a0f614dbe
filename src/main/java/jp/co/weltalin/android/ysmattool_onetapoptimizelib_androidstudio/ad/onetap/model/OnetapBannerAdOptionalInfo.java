/*
 * Bundles an ad's display period and OS version range and forwards the two checks that
 * OnetapBannerAdInfo exposes to the list filters.
 */
package jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio.ad.onetap.model;

import android.support.annotation.NonNull;

/* package */ class OnetapBannerAdOptionalInfo {
    private OnetapBannerAdPeriod mPeriod;
    private OnetapBannerAdOsVersionRange mOsVersionRange;

    /**
     * Both parts must be present; the loader always passes both and uses nulls inside them for
     * absent bounds.
     */
    OnetapBannerAdOptionalInfo(@NonNull OnetapBannerAdPeriod period, @NonNull OnetapBannerAdOsVersionRange osVersionRange) {
        mPeriod = period;
        mOsVersionRange = osVersionRange;
    }

    public boolean hasSuitableOsVersion() {
        return mOsVersionRange.hasSuitableOsVersion();
    }

    public boolean hasSuitableDate() {
        return mPeriod.hasSuitableDate();
    }

}
