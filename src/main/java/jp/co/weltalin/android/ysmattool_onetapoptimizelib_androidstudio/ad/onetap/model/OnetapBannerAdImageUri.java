/*
 * Holds the two image URIs of one ad and picks one of them by screen density.
 */
package jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio.ad.onetap.model;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

/* package */ class OnetapBannerAdImageUri {
    private Uri mHighQualityUri;
    private Uri mLowQualityUri;

    OnetapBannerAdImageUri(@NonNull Uri highQualityUri, @NonNull Uri lowQualityUri) {
        mHighQualityUri = highQualityUri;
        mLowQualityUri = lowQualityUri;
    }

    Uri getUri(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // A density of 2.0 or lower returns mHighQualityUri, and anything above returns
        // mLowQualityUri; for example, density 3.0 picks mLowQualityUri.
        return density <= 2.0 ? mHighQualityUri : mLowQualityUri;
    }
}
