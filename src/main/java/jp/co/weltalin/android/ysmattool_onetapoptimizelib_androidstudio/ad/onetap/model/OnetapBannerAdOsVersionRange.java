/*
 * Tests whether the device's API level lies within an inclusive range whose bounds are optional.
 */
package jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio.ad.onetap.model;

import android.os.Build;
import android.support.annotation.Nullable;

/* package */ class OnetapBannerAdOsVersionRange {

    private Integer mMinOsVersion;
    private Integer mMaxOsVersion;

    OnetapBannerAdOsVersionRange(@Nullable Integer minOsVersion, @Nullable Integer maxOsVersion) {
        mMinOsVersion = minOsVersion;
        mMaxOsVersion = maxOsVersion;
        // A missing bound is widened to the int limit, so the comparison needs no null case; with
        // min 21 and no max, SDK 19 fails and SDK 30 passes.
        if (mMinOsVersion == null) {
            mMinOsVersion = Integer.MIN_VALUE;
        }
        if (mMaxOsVersion == null) {
            mMaxOsVersion = Integer.MAX_VALUE;
        }
    }

    public boolean hasSuitableOsVersion() {
        return Build.VERSION.SDK_INT >= mMinOsVersion && Build.VERSION.SDK_INT <= mMaxOsVersion;
    }

}
