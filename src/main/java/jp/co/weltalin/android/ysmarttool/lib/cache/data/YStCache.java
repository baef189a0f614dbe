package jp.co.weltalin.android.ysmarttool.lib.cache.data;

import java.util.List;

/**
 * Snapshot of one scan result. The lists are stored as given, not copied, and the totals are longs
 * like the individual sizes.
 */
public class YStCache {
    /** 内部キャッシュの全体量 */
    private long mTotalIntrenalSize = 0;

    /** 外部キャッシュの全体量 */
    private long mTotalExternalSize = 0;

    /** 内部キャッシュデータリスト */
    private List<YStCacheData> mInternalList;

    /** 外部キャッシュデータリスト */
    private List<YStCacheData> mExternalList;

    /**
     * コンストラクタ
     *
     * @param internalList 内部キャッシュリスト
     * @param totalIntrenalSize 内部キャッシュ全体量
     * @param externalList 外部キャッシュリスト
     * @param totalExternalSize 外部キャッシュ全体量
     */
    public YStCache(List<YStCacheData> internalList, long totalIntrenalSize,
                    List<YStCacheData> externalList, long totalExternalSize) {
        this.mInternalList = internalList;
        this.mTotalIntrenalSize = totalIntrenalSize;
        this.mExternalList = externalList;
        this.mTotalExternalSize = totalExternalSize;
    }

    /**
     * 内部キャッシュの全体量を取得
     *
     * @return 内部キャッシュの全体量
     */

    public long getTotalIntrenalSize() {
        return mTotalIntrenalSize;
    }

    /**
     * 内部キャッシュの全体量をセット
     *
     * @param totalIntrenalSize
     */
    public void setTotalIntrenalSize(long totalIntrenalSize) {
        this.mTotalIntrenalSize = totalIntrenalSize;
    }

    /**
     * 外部キャッシュの全体量を取得
     *
     * @return 外部キャッシュの全体量
     */
    public long getTotalExternalSize() {
        return mTotalExternalSize;
    }

    /**
     * 外部キャッシュの全体量をセット
     *
     * @param totalExternalSize
     */
    public void setTotalExternalSize(long totalExternalSize) {
        this.mTotalExternalSize = totalExternalSize;
    }

    /**
     * 内部キャッシュリストを取得
     *
     * @return 内部キャッシュリスト
     */
    public List<YStCacheData> getInternalList() {
        return mInternalList;
    }

    /**
     * 内部キャッシュリストをセット
     *
     * @param internalList
     */
    public void setInternalList(List<YStCacheData> internalList) {
        this.mInternalList = internalList;
    }

    /**
     * 外部キャッシュリストを取得
     *
     * @return 外部キャッシュリスト
     */
    public List<YStCacheData> getExternalList() {
        return mExternalList;
    }

    /**
     * 外部キャッシュリストをセット
     *
     * @param externalList
     */
    public void setExternalList(List<YStCacheData> externalList) {
        this.mExternalList = externalList;
    }
}
