/*
 * Reads the ignore list stored in the older preferences format, where names are joined by a
 * multi-character separator string, and can delete that data once it has been moved into
 * IgnorePackageList.
 */
package jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio.optimize;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio.ListUtils;

/**
 * 古いバージョンの無視リスト
 */
class OldIgnorePackageList {

    private static final String FILE = "pref_onetaplib_settings";
    private static final String KEY = "kill_ignore_app_list";
    private static final String BOUNDARY = "\u00a5001ysmarttool\u00a5002";

    private Context mContext;
    private List<String> mIgnorePackageList;

    OldIgnorePackageList(Context context) {
        mContext = context;
        mIgnorePackageList = toList(context);
    }

    private OldIgnorePackageList(Context context, List<String> ignorePackageList) {
        mContext = context;
        mIgnorePackageList = ignorePackageList;
    }

    private List<String> toList(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        String oldData = preferences.getString(KEY, null);
        // A missing key gives an empty list, so applyOldData then adds nothing.
        return oldData == null ? new ArrayList<String>() : ListUtils.fromString(oldData, BOUNDARY);
    }

    List<String> toList() {
        return new ArrayList<>(mIgnorePackageList);
    }

    /**
     * 古いデータを削除する
     */
    OldIgnorePackageList clear() {
        SharedPreferences preferences = mContext.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        // Only this key is removed and other entries in the old file stay; this instance keeps its
        // list, while the returned one is empty.
        preferences.edit().remove(KEY).apply();
        return new OldIgnorePackageList(mContext, new ArrayList<String>());
    }

}
