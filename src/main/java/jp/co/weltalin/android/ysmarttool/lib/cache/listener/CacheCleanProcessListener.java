/*
 * Callbacks that report a cache clean: completion of the internal pass and of the external pass,
 * progress per external item with the item being cleared, overall completion, and errors.
 */
package jp.co.weltalin.android.ysmarttool.lib.cache.listener;

import jp.co.weltalin.android.ysmarttool.lib.cache.data.YStCacheData;

public interface CacheCleanProcessListener {

    /**
     * 内部キャッシュクリア処理時に呼ばれる
     */
    public void onFinishInternal();

    /**
     * 外部キャッシュクリア進捗通通知時に呼ばれる<br>
     *
     * @param progress 進捗<br>
     *                 <div>0-100</div>
     * @param yStCacheData 現在クリアしているパッケージ情報
     */
    public void onProgressExternalClean(int progress, YStCacheData yStCacheData);

    /**
     * 外部キャッシュクリア完了時に呼ばれる<br>
     */
    public void onFinishExternal();

    /**
     * 全体のキャッシュクリアが完了時に呼ばれる<br>
     */
    public void onFinish();

    /**
     * キャッシュクリア実行時の例外通知時に呼ばれる<br>
     */
    public void onError(Exception e);
}
