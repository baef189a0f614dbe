package jp.co.weltalin.android.ysmarttool.lib.cache.listener;

import jp.co.weltalin.android.ysmarttool.lib.cache.data.YStCache;

/**
 * Callbacks for cache loading. The loader posts every one of these to the main thread, and
 * onFinish arrives only when both scans succeed.
 */
public interface CacheLoadProcessListener {

    /**
     * 内部キャッシュ取得進捗通通知時に呼ばれる<br>
     *
     * @param progress 進捗<br>
     *                 <div>0-100</div>
     */
    public void onProgressInternalLoad(int progress);
    /**
     * 外部キャッシュ取得進捗通通知時に呼ばれる<br>
     *
     * @param progress 進捗<br>
     *                 <div>0-100</div>
     */
    public void onProgressExternalLoad(int progress);

    /**
     * 全体取得完了時に呼ばれる。<br>
     *
     * @param cacheData 取得したキャッシュ情報
     */
    public void onFinish(YStCache cacheData);

    /**
     * 取得時の例外通知時に呼ばれる<br>
     *
     * @param e
     */
    public void onError(Exception e);

    /**
     * ワーニング時に呼ばれる
     *
     * @param warningMessage ワーニングメッセージ
     */
    public void onWarning(String warningMessage);
}
