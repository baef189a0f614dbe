package jp.co.weltalin.android.yssens;

/**
 * No longer supported; it is kept for older callers.
 */
@Deprecated
public interface YSSensPublishListener 
{
    /** 
     * @deprecated (This API is no longer supported.)
     */
    void onPostPublish(YSSensPublishInfo info);
}
