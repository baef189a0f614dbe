/*
 * Models one banner ad parsed from the ad JSON and answers the checks that OnetapBannerAdInfoList
 * filters on. The date and OS checks are passed to the optional info, the install check scans the
 * installed apps, and a per-ad shown-today time is kept in SharedPreferences. getBitmap and
 * isValid both use ImageLoader's cache for the URI that getImageUri picks by density.
 */
package jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio.ad.onetap.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.util.List;

import jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio.ad.util.ImageLoader;

public class OnetapBannerAdInfo {
    private Context mContext;
    private String mId;
    /**
     * OnetapBannerAdInfoList.getRandom uses it as the number of entries for this ad; -1 makes the
     * ad invalid, and 0 or less means it is never picked.
     */
    private int mWeight;
    private String mPackageName;
    private Uri mUri;
    private OnetapBannerAdImageUri mImgUri;
    private OnetapBannerAdOptionalInfo mOptional;

    public OnetapBannerAdInfo(@NonNull Context context, @NonNull String id, @NonNull String packageName,
                              @NonNull int weight, @NonNull Uri uri, @NonNull OnetapBannerAdImageUri imgUri,
                              @NonNull OnetapBannerAdOptionalInfo optional) {
        mContext = context;
        mId = id;
        mWeight = weight;
        mPackageName = packageName;
        mUri = uri;
        mImgUri = imgUri;
        mOptional = optional;
    }

    public String getId() {
        return mId;
    }

    public int getWeight() {
        return mWeight;
    }

    public Uri getUri() {
        return mUri;
    }

    public Bitmap getBitmap() {
        return new ImageLoader(mContext).getCache(getImageUri());
    }

    public boolean isValid() {
        // Fails on any empty field, on weight -1, or when no image is cached for the current
        // density's URI, so an ad whose image has not been downloaded yet is dropped.
        return !TextUtils.isEmpty(mId) &&
                !TextUtils.isEmpty(mPackageName) &&
                // weightが-1のものは無効
                mWeight != -1 &&
                !TextUtils.isEmpty(mUri.toString()) &&
                mImgUri != null &&
                new ImageLoader(mContext).hasCache(getImageUri());
    }

    @NonNull
    public Uri getImageUri() {
        return mImgUri.getUri(mContext);
    }

    public boolean hasSuitableDate() {
        return mOptional.hasSuitableDate();
    }

    public boolean hasSuitableOsVersion() {
        return mOptional.hasSuitableOsVersion();
    }

    public boolean isAlreadyInstalled(Context context) {
        boolean already = false;
        PackageManager pm = context.getPackageManager();
        // Flag 0 asks for the installed apps without extra metadata; the loop stops at the first
        // package-name match.
        List<ApplicationInfo> installedApps = pm.getInstalledApplications(0);
        for (ApplicationInfo appInfo : installedApps) {
            if (mPackageName.equals(appInfo.packageName)) {
                already = true;
                break;
            }
        }
        return already;
    }

    public boolean isAlreadyShownToday() {
        SharedPreferences preferences = mContext.getSharedPreferences(Constants.PREFERENCE_FILE_ONETAP, Context.MODE_PRIVATE);
        // The key is the class name plus the ad id, so each ad has its own entry; a missing entry
        // reads as 0, which isToday treats as not today.
        long dateTime = preferences.getLong(this.getClass().getName() + getId(), 0);
        return DateUtils.isToday(dateTime);
    }

    @NonNull
    public void applyShownToday() {
        SharedPreferences preferences = mContext.getSharedPreferences(Constants.PREFERENCE_FILE_ONETAP, Context.MODE_PRIVATE);
        // apply updates the in-memory preferences at once and writes to disk later, so an
        // immediate isAlreadyShownToday already sees the new time.
        preferences.edit().putLong(this.getClass().getName() + getId(), System.currentTimeMillis()).apply();
    }
}
