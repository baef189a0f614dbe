/*
 * An ImageView that stays hidden until showIfNeed finds a cached banner ad to show. The ads come
 * from the cached JSON through OnetapBannerAdInfoLoader and are filtered down to valid, not
 * installed, in-date, OS-matching ads not yet shown today, and then one of them is drawn by
 * weight. Showing an ad records it as shown today, and tapping the view reports its id and opens
 * its URI.
 */
package jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio.ad.onetap;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio.ad.onetap.model.OnetapBannerAdInfo;
import jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio.ad.onetap.model.OnetapBannerAdInfoList;
import jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio.ad.onetap.model.OnetapBannerAdInfoLoader;

public class OneTapAdImageView extends ImageView {
    /**
     * Passed to showIfNeed; in this class only onShow is ever called.
     */
    public interface OnShowAdCallback {
        void onShow(@NonNull final String campaignId);
        void onNotShow();
        void onAlreadyShow(@NonNull final String campaignId);
    }

    public interface OnClickAdListener {
        void onClick(String id);
    }

    private Context mContext;
    /**
     * A no-op default, so the click handler can call mAdClickAdListener before
     * setOnClickAdListener has set a real listener.
     */
    private OnClickAdListener mAdClickAdListener = new OnClickAdListener() {
        @Override
        public void onClick(String id) {
        }
    };

    public OneTapAdImageView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // Hidden from construction, so a view whose showIfNeed returns early takes no space in the
        // layout.
        setVisibility(GONE);
    }

    public void showIfNeed(final OnShowAdCallback callback) {
        OnetapBannerAdInfoLoader adInfoLoader = new OnetapBannerAdInfoLoader(mContext);
        OnetapBannerAdInfoList list = adInfoLoader.getList();

        // Each filter returns a new list, and getRandom returns null when nothing survives or
        // every remaining weight is zero or less.
        final OnetapBannerAdInfo adInfo = list.validities()
                .notInstalled(mContext)
                .suitableDate()
                .suitableOsVersions()
                .notShowedTodayList()
                .getRandom();

        // Returning here leaves the view GONE and calls no callback method.
        if (adInfo == null) {
            return;
        }

        Bitmap bmp = adInfo.getBitmap();
        if (bmp == null) {
            return;
        }

        setImageBitmap(bmp);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = adInfo.getUri();
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        });
        setVisibility(VISIBLE);
        setImageBitmap(adInfo.getBitmap());
        callback.onShow(adInfo.getId());

        // Replaces the listener set above, so a tap reports the ad id to mAdClickAdListener and
        // then opens the ad URI in a new task.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdClickAdListener.onClick(adInfo.getId());

                Uri uri = adInfo.getUri();
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        });
        // Records the current time, so notShowedTodayList drops this ad for the rest of the day.
        adInfo.applyShownToday();
    }

    public void setOnClickAdListener(OnClickAdListener listener) {
        mAdClickAdListener = listener;
    }

}
