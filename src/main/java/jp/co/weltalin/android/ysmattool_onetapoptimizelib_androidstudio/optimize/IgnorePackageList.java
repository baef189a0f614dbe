/*
 * Holds the user's list of package names to ignore, stored comma-joined in a private preferences
 * file. No method changes an instance: add, addAll, remove and the apply methods return new
 * instances, and nothing is written until save. applyOldData and applyDefaultData carry pending
 * migrations along through later edits; save writes the list, then finishes them by deleting the
 * old-format data and recording the built-in names as merged, and returns an instance with none
 * pending. Migration data is finalized only if the apply methods come before save on the same
 * chain of instances.
 */
package jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio.optimize;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio.ListUtils;

/**
 * 無視アプリリスト
 *
 * 新しくアプリを無視リストに追加したい場合は、DefaultIgnorePackageList.IGNORE_PACKAGES に追加
 *
 */
public class IgnorePackageList {

    /**
     * DefaultIgnorePackageList opens this same file, so both records live in it under different
     * keys.
     */
    static final String FILE_NAME = "kill_ignore_app_list";

    private static final String KEY_NAME = "packages";
    private static final String BOUNDARY = ",";

    public static IgnorePackageList load(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        List<String> ignorePackageNames = ListUtils.fromString(preferences.getString(KEY_NAME, ""), BOUNDARY);
        return new IgnorePackageList(context, preferences, ignorePackageNames);
    }

    private Context mContext;
    private SharedPreferences mPreferences;
    private List<String> mIgnorePackageNames;

    private OldIgnorePackageList mAppliedOldIgnorePackageList;
    private DefaultIgnorePackageList mAppliedDefaultIgnorePackageList;

    IgnorePackageList(Context context, SharedPreferences preferences, List<String> ignorePackageNames) {
        this(context, preferences, ignorePackageNames, null, null);
    }

    private IgnorePackageList(
            Context context,
            SharedPreferences preferences,
            List<String> ignorePackageNames,
            OldIgnorePackageList appliedOldIgnorePackageList,
            DefaultIgnorePackageList appliedDefaultIgnorePackageList) {
        mContext = context;
        mPreferences = preferences;
        // The list is copied, so the caller's list and this instance do not share later changes.
        mIgnorePackageNames = new ArrayList<>(ignorePackageNames);
        mAppliedOldIgnorePackageList = appliedOldIgnorePackageList;
        mAppliedDefaultIgnorePackageList = appliedDefaultIgnorePackageList;
    }

    /**
     * 無視リストに追加
     * @param packageName 追加するパッケージ名
     * @return 追加後のリスト
     */
    public IgnorePackageList add(String packageName) {
        ArrayList<String> newList = new ArrayList<>(mIgnorePackageNames);
        // Duplicates are not checked: adding a name already present stores it twice.
        newList.add(packageName);
        return new IgnorePackageList(mContext, mPreferences, newList, mAppliedOldIgnorePackageList, mAppliedDefaultIgnorePackageList);
    }

    /**
     * 無視リストに追加
     * @param ignorePackages 追加するパッケージ名
     * @return 追加後のリスト
     */
    public IgnorePackageList addAll(Collection<String> ignorePackages) {
        ArrayList<String> newList = new ArrayList<>(mIgnorePackageNames);
        newList.addAll(ignorePackages);
        return new IgnorePackageList(mContext, mPreferences, newList, mAppliedOldIgnorePackageList, mAppliedDefaultIgnorePackageList);
    }

    /**
     * 要素を削除
     * @param packageName 削除するパッケージ名
     * @return 新しくしたリスト
     */
    public IgnorePackageList remove(String packageName) {
        ArrayList<String> newList = new ArrayList<>(mIgnorePackageNames);
        // ArrayList.remove(Object) drops only the first occurrence of the name.
        newList.remove(packageName);
        return new IgnorePackageList(mContext, mPreferences, newList, mAppliedOldIgnorePackageList, mAppliedDefaultIgnorePackageList);
    }

    /**
     * 現在のリストを保存して新しい状態のリストを返す
     * @return 新しくしたリスト
     */
    public IgnorePackageList save() {
        String saveString = ListUtils.toString(mIgnorePackageNames, BOUNDARY);
        // apply() updates memory now and writes to disk in the background; the migrations below
        // run after the list is in place.
        mPreferences.edit().putString(KEY_NAME, saveString).apply();

        if(mAppliedOldIgnorePackageList != null) {
            // The old-format key is deleted only now, so a migration that is never saved leaves
            // the old data to be read again next time.
            mAppliedOldIgnorePackageList.clear();
        }

        if(mAppliedDefaultIgnorePackageList != null) {
            // The defaults are marked as merged only on save; the instance that update returns is
            // not kept.
            mAppliedDefaultIgnorePackageList.update();
        }

        // The saved instance drops the pending migrations, so saving it again does not repeat
        // them.
        return new IgnorePackageList(mContext, mPreferences, mIgnorePackageNames, null, null);
    }

    /**
     * 既に含まれているか
     * @param packageName 対象パッケージ名
     * @return 含んでいる場合はtrue
     */
    public boolean contains(String packageName) {
        return mIgnorePackageNames.contains(packageName);
    }

    /**
     * Listで取得する
     * @return 新規Arraylist
     */
    public ArrayList<String> toStringList() {
        return new ArrayList<>(mIgnorePackageNames);
    }
    
    // 旧データから移行
    public IgnorePackageList applyOldData(){
        // The constructor reads the old preferences at once.
        OldIgnorePackageList oldIgnorePackageList = new OldIgnorePackageList(mContext);
        // Old entries already in the list are left out, so the move stores no name twice and one
        // remove drops it.
        List<String> oldPackageNames = oldIgnorePackageList.toList();
        oldPackageNames.removeAll(mIgnorePackageNames);
        // Example: current [a] and old [a, b] add only b, giving [a, b].
        IgnorePackageList newPackageList = this.addAll(oldPackageNames);
        return new IgnorePackageList(
                newPackageList.mContext,
                newPackageList.mPreferences,
                newPackageList.mIgnorePackageNames,
                oldIgnorePackageList,
                newPackageList.mAppliedDefaultIgnorePackageList
        );
    }

    /**
     * 初期データから移行
     *
     * このメソッドで利用しているDefaultIgnorePackageList はリストが最初から完成しているため
     * save() されている必要がない。save() すると多重書き込みが発生するので注意
     *
     * @return 初期データを加えたリスト
     */
    public IgnorePackageList applyDefaultData() {

        DefaultIgnorePackageList defaultIgnorePackageList = DefaultIgnorePackageList.load(mContext);
        // The built-in names are filtered against the record of names already merged, not against
        // this list, so a built-in name the user added by hand can end up listed twice.
        IgnorePackageList newPackageList = this.addAll(defaultIgnorePackageList.newIgnorePackageList());

        // Keeps any pending old-data migration and replaces any earlier pending default migration.
        return new IgnorePackageList(
                newPackageList.mContext,
                newPackageList.mPreferences,
                newPackageList.mIgnorePackageNames,
                newPackageList.mAppliedOldIgnorePackageList,
                defaultIgnorePackageList
        );

    }

}
