/*
 * Works out which of the built-in package names have not yet been merged into the user's ignore
 * list, and records them as merged. The record is a comma-joined string under its own key in the
 * same preferences file that IgnorePackageList uses. The constructor reads that record and keeps
 * the built-in names missing from it; IgnorePackageList.applyDefaultData adds those to its list
 * and its save calls update, which appends them to the record, so later loads offer only names
 * added to IGNORE_PACKAGES after that.
 */
package jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio.optimize;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio.ListUtils;

/**
 * アプリが初期設定するアプリリスト
 *
 * 追加のアプリなどの場合はIGNORE_PACKAGESに追加する
 */
class DefaultIgnorePackageList {

    /**
     * デフォルトとして設定する無視リスト
     */
    private static final ArrayList<String> IGNORE_PACKAGES = new ArrayList<>();
    static {
        // さぎわる
        IGNORE_PACKAGES.add("jp.co.bbss.android.security.sagiwall_gp");
        IGNORE_PACKAGES.add("jp.co.bbss.android.security.sagiwall_softbank");
        IGNORE_PACKAGES.add("jp.co.bbss.android.security.sagiwall_ybb");
        IGNORE_PACKAGES.add("jp.co.bbss.android.security.sagiwall_multi_ybb");
        IGNORE_PACKAGES.add("jp.co.bbss.android.security.sagiwall");
        IGNORE_PACKAGES.add("com.wsandroid.suite");
        // McAfeeセキュリティ
        IGNORE_PACKAGES.add("com.mcafee.vsm_android_sbm");
        IGNORE_PACKAGES.add("com.wsandroid.suite.yahoobb");
        IGNORE_PACKAGES.add("jp.co.weltalin.android.ysmartsecurity");
    }

    /**
     * セーブする名前
     */
    private static final String KEY_ALREADY_WRITE_IGNORE_PACAKGES = "already_write_ignore_packages";

    /**
     * Java package names cannot contain a comma, so the separator never splits a name.
     */
    private static final String BOUNDARY = ",";

    static DefaultIgnorePackageList load(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(IgnorePackageList.FILE_NAME, Context.MODE_PRIVATE);
        return new DefaultIgnorePackageList(preferences);
    }

    private SharedPreferences mPreferences;

    private List<String> mAlreadyIgnorePackageList;
    private List<String> mNewIgnorePackageList;

    /**
     * Both lists are fixed here; a later change to the stored record is not seen by this instance.
     */
    DefaultIgnorePackageList(SharedPreferences preferences) {
        mPreferences = preferences;
        mAlreadyIgnorePackageList = alreadyIgnorePackageList(preferences);
        mNewIgnorePackageList = newIgnorePackageList(mAlreadyIgnorePackageList);
    }

    private DefaultIgnorePackageList(
            SharedPreferences preferences, List<String> alreadyIgnorePackageList, List<String> newIgnorePackageList) {
        mPreferences = preferences;
        mAlreadyIgnorePackageList = alreadyIgnorePackageList;
        mNewIgnorePackageList = newIgnorePackageList;
    }

    private List<String> alreadyIgnorePackageList(SharedPreferences preferences) {
        return ListUtils.fromString(preferences.getString(KEY_ALREADY_WRITE_IGNORE_PACAKGES, ""), BOUNDARY);
    }

    private List<String> newIgnorePackageList(List<String> alreadyIgnorePackageList) {
        ArrayList<String> newIgnorePackageList = new ArrayList<>();
        for( String ignorePackage : IGNORE_PACKAGES ) {
            // Example: record "a,b" and built-in names a, b, c leave only c as new; a name the
            // user later removes stays in the record and so is never offered again.
            if(!alreadyIgnorePackageList.contains(ignorePackage)) {
                newIgnorePackageList.add(ignorePackage);
            }
        }
        return newIgnorePackageList;
    }

    List<String> newIgnorePackageList() {
        // Returns a copy, so callers cannot change the list that update writes.
        return new ArrayList<>(mNewIgnorePackageList);
    }

    /**
     * 新規リストを既存リストに加える
     * 保存も行う。直接SharedPreferences から編集することなので注意
     *
     * @return 更新後のリスト
     */
    DefaultIgnorePackageList update() {
        String alreadyIgnorePackageListString = ListUtils.toString(mAlreadyIgnorePackageList, BOUNDARY);
        String newIgnorePackageListString = ListUtils.toString(mNewIgnorePackageList, BOUNDARY);

        StringBuilder mergedString = new StringBuilder(alreadyIgnorePackageListString);
        // Skipping the separator when the record is empty keeps the result from starting with a
        // comma: "" plus "c" gives "c", while "a,b" plus "c" gives "a,b,c".
        if( !mergedString.toString().equals("") ) {
            mergedString.append(BOUNDARY);
        }
        mergedString.append(newIgnorePackageListString);

        // apply() updates memory at once and writes to disk in the background.
        mPreferences.edit().putString(KEY_ALREADY_WRITE_IGNORE_PACAKGES, mergedString.toString()).apply();

        List<String> alreadyIgnorePackageList = new ArrayList<>();
        alreadyIgnorePackageList.addAll(mAlreadyIgnorePackageList);
        alreadyIgnorePackageList.addAll(mNewIgnorePackageList);

        List<String> newIgnorePackageList = new ArrayList<>();

        // The returned instance has nothing left to add; this instance keeps its old lists.
        return new DefaultIgnorePackageList(mPreferences, alreadyIgnorePackageList, newIgnorePackageList);
    }


}
