/*
 * Downloads the ad JSON and prefetches the ad images, and builds the ad list from the cached JSON.
 * dailyDownload runs download at most once per calendar day by storing the fetch time. download
 * asks JsonLoader for the JSON and, in its callback, hands the density-chosen image URIs to
 * ImageLoader. getList reads JsonLoader.getCache and parses each item with
 * parseCloseAdInfoFromJson, returning an empty list when the cache gives null or the array is
 * missing. Both paths read the "smarttool" array when the host is the package in YSmartToolApp and
 * the "others" array otherwise.
 */
package jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio.ad.onetap.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio.LibClientPackage;
import jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio.ad.util.ImageLoader;
import jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio.ad.util.JsonLoader;
import jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnetapBannerAdInfoLoader {
    private static final String PREFERENCE_KEY_LAST_FETCH_TIME_ONETAP = "LAST_FETCH_TIME_ONETAP";

    private static final String JSON_OBJECT_NAME_SMARTTOOL = "smarttool";
    private static final String JSON_OBJECT_NAME_OTHERS = "others";

    /**
     * Used as the key for both JsonLoader.download and JsonLoader.getCache, so both must see the
     * same value.
     */
    public static Uri JSON_URL = Uri.parse("https://static.example/dl/android/v1/ad/onetap.json");

    private Context mContext;

    public OnetapBannerAdInfoLoader(Context context) {
        mContext = context;
    }

    public void dailyDownload() {
        SharedPreferences preferences = mContext.getSharedPreferences(Constants.PREFERENCE_FILE_ONETAP, Context.MODE_PRIVATE);
        long lastDateTime = preferences.getLong(PREFERENCE_KEY_LAST_FETCH_TIME_ONETAP, 0);
        // A stored 0, meaning never fetched, is not today, so the first call always downloads.
        if (!DateUtils.isToday(lastDateTime)) {
            download();
            // Stored once download() returns, whatever the callback later reports, so a failed
            // fetch is not retried until the next day; commit writes synchronously.
            preferences.edit().putLong(PREFERENCE_KEY_LAST_FETCH_TIME_ONETAP, System.currentTimeMillis()).commit();
        }
    }

    /**
     * JSONからダウンロードすべき画像URIを検出し、画像をダウンロードします。
     */
    public void download() {
        new JsonLoader(mContext).download(JSON_URL, new JsonLoader.JsonLoadCallback() {
            @Override
            public void onFinishLoad(JSONObject json) {
                JSONArray ads;
                try {
                    String arrayName;
                    // Picks the same array as getList, so the prefetched images match the ads that
                    // will later be listed.
                    if (new LibClientPackage(mContext).isSmartTool()) {
                        arrayName = JSON_OBJECT_NAME_SMARTTOOL;
                    } else {
                        arrayName = JSON_OBJECT_NAME_OTHERS;
                    }
                    // A missing array throws JSONException, which ends the callback without
                    // downloading anything.
                    ads = json.getJSONArray(arrayName);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }

                // JSONを全件パースする。
                ArrayList<Uri> srcImgUriList = new ArrayList<>();
                for (int i = 0; i < ads.length(); i++) {
                    JSONObject item = null;
                    try {
                        item = ads.getJSONObject(i);
                        OnetapBannerAdImageUri imageUri = new OnetapBannerAdImageUri(
                                Uri.parse(item.getJSONObject("img_uri").getString("low")),
                                Uri.parse(item.getJSONObject("img_uri").getString("high")));
                        // Builds the image URI the same way parseCloseAdInfoFromJson does, so the
                        // cached variant is the one getImageUri will ask for; a malformed item is
                        // logged and skipped.
                        srcImgUriList.add(imageUri.getUri(mContext));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // 既にキャッシュが存在する場合は、7回に1回の確率でダウンロードする。
                ArrayList<Uri> loadImgUriList = new ArrayList<>();
                ImageLoader imageLoader = new ImageLoader(mContext);
                for (Uri uri : srcImgUriList) {
                    // Uncached images are always queued, because isValid drops any ad whose image
                    // is not cached.
                    if (!imageLoader.hasCache(uri)) {
                        loadImgUriList.add(uri);
                    } else if (new Random().nextInt(7) == 0) {
                        loadImgUriList.add(uri);
                    }
                }
                for (Uri uri : loadImgUriList) {
                    imageLoader.download(uri);
                }
            }

            @Override
            public void onFailure() {
            }

            @Override
            public void onException(Exception e) {
            }
        });
    }


    @NonNull
    public OnetapBannerAdInfoList getList() {

        // 全件パースする。
        JSONArray ads;
        try {
            final JSONObject json = new JsonLoader(mContext).getCache(JSON_URL);

            // No cached JSON gives an empty list, which makes getRandom return null and shows no
            // ad.
            if (json == null) {
                return new OnetapBannerAdInfoList();
            }

            String arrayName;
            if (new LibClientPackage(mContext).isSmartTool()) {
                arrayName = JSON_OBJECT_NAME_SMARTTOOL;
            } else {
                arrayName = JSON_OBJECT_NAME_OTHERS;
            }
            ads = json.getJSONArray(arrayName);
        } catch (JSONException e) {
            e.printStackTrace();
            return new OnetapBannerAdInfoList();
        }
        ArrayList<OnetapBannerAdInfo> result = new ArrayList<>();
        for (int i = 0; i < ads.length(); i++) {
            JSONObject item = null;
            try {
                item = ads.getJSONObject(i);
                result.add(parseCloseAdInfoFromJson(item));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new OnetapBannerAdInfoList(result);
    }

    /**
     * id, packageName, weight, uri, img_uri.low, img_uri.high and optional are required, and
     * getString, getInt or getJSONObject throws JSONException when one is absent. The dates and OS
     * bounds inside optional may be left out and become null.
     */
    OnetapBannerAdInfo parseCloseAdInfoFromJson(final JSONObject item) throws JSONException {
        final String id = item.getString("id");
        final String packageName = item.getString("packageName");
        final int weight = item.getInt("weight");
        Uri uri = Uri.parse(item.getString("uri"));

        OnetapBannerAdImageUri imageUri = new OnetapBannerAdImageUri(
                Uri.parse(item.getJSONObject("img_uri").getString("low")),
                Uri.parse(item.getJSONObject("img_uri").getString("high")));
        final JSONObject optional = item.getJSONObject("optional");

        final Date start;
        if (optional.has("term_start")) {
            start = StringUtil.parseDate(optional.getString("term_start"));
        } else {
            start = null;
        }

        final Date end;
        if (optional.has("term_end")) {
            end = StringUtil.parseDate(optional.getString("term_end"));
        } else {
            end = null;
        }

        Integer min;
        if (optional.has("minOsVersion")) {
            min = optional.getInt("minOsVersion");
        } else {
            min = null;
        }

        Integer max;
        if (optional.has("maxOsVersion")) {
            max = optional.getInt("maxOsVersion");
        } else {
            max = null;
        }

        // A missing OS bound becomes unlimited in OnetapBannerAdOsVersionRange; with only
        // minOsVersion 21, for example, SDK 21 and above match.
        OnetapBannerAdPeriod period = new OnetapBannerAdPeriod(start, end);
        OnetapBannerAdOsVersionRange osVersionRange = new OnetapBannerAdOsVersionRange(min, max);
        OnetapBannerAdOptionalInfo optionalInfo = new OnetapBannerAdOptionalInfo(period, osVersionRange);

        return new OnetapBannerAdInfo(mContext, id, packageName, weight, uri, imageUri, optionalInfo);
    }
}
