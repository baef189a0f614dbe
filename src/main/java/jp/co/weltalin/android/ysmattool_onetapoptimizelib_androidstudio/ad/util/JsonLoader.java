/*
 * Loads JSON from a URI through a file cache: getCache reads the stored copy, download fetches it
 * on a background thread, saves the body with JsonData and then reads the saved file back, and
 * getCacheOrDownload tries the cache first. Results reach a JsonLoadCallback on the thread that
 * called download, through a Handler made there. At most one callback method runs per download:
 * onFinishLoad after a 200 reply, onFailure for any other status, onException for an IO or parse
 * error.
 */
package jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio.ad.util;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class JsonLoader {

    private Context mContext;

    public JsonLoader(Context context){
        this.mContext = context;
    }

    /**
     * Jsonをキャッシュから取得する
     * このメソッドはUIスレッドで実行しても良い
     *
     * @return キャッシュのJSONObjectだがキャッシュがない場合には空のJSONObjectを返す
     */
    @NonNull
    public JSONObject getCache(Uri uri) {
        return JsonData.load(mContext, uri).readJSONObject();
    }

    /**
     * Jsonをキャッシュからまたはダウンロードする
     * このメソッドはUIスレッドで実行しても良い
     *
     * @param uri Json先のuri
     * @param callback
     */
    public void getCacheOrDownload(Uri uri, JsonLoadCallback callback) {
        // The cache is read synchronously on the calling thread before any network work.
        JSONObject localJson = getCache(uri);
        // An empty object stands for no cache, so a cached file holding only an empty object or
        // unparseable text also triggers a fresh download.
        if(localJson.length() != 0) {
            // On a cache hit the callback runs before this method returns; on a miss it runs later
            // through download.
            callback.onFinishLoad(localJson);
        } else{
            download(uri, callback);
        }
    }

    /**
     * Jsonをダウンロードする
     * このメソッドはUIスレッドで実行しても良い
     *
     * @param uri Json先のuri
     * @param callback
     */
    public void download(final Uri uri, final JsonLoadCallback callback) {
        // new Handler() binds to the calling thread's Looper, so download must be called on a
        // thread that has one, such as the UI thread; every callback below is posted there.
        final Handler callerThread = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpclient = new DefaultHttpClient();
                // Set once the cached file is being overwritten; before that a failure keeps it.
                boolean saving = false;
                try {
                    HttpGet httpget = new HttpGet(uri.toString());
                    HttpResponse response = httpclient.execute(httpget);
                    // 取得した？
                    if (response != null && response.getStatusLine().getStatusCode() == 200) {
                        //ファイルを保存
                        final JsonData data = JsonData.load(mContext, uri);
                        // From here on a failure may leave a partly written file, which the catch
                        // blocks delete.
                        saving = true;
                        data.saveTo(response.getEntity().getContent());

                        // The posted task reads the file again on the caller's thread, so
                        // onFinishLoad gets whatever parses from the saved bytes, an empty object
                        // if they are not valid JSON.
                        callerThread.post(new Runnable() {
                            @Override
                            public void run() {
                                // JSONを読み込んでcallback
                                callback.onFinishLoad(JsonData.load(mContext, uri).readJSONObject());
                            }
                        });
                    } else {
                        // A non-200 reply leaves the existing cache untouched.
                        callerThread.post(new Runnable() {
                            @Override
                            public void run() {
                                // callback
                                callback.onFailure();
                            }
                        });
                    }
                } catch (final IOException e) {
                    // A half-written file is deleted before onException is reported, so it is not
                    // read back as cache; a failure before the write keeps the earlier cache.
                    if (saving) {
                        JsonData.load(mContext, uri).delete();
                    }
                    callerThread.post(new Runnable() {
                        @Override
                        public void run() {
                            // callback
                            callback.onException(e);
                        }
                    });
                } catch (final ParseException e) {
                    // Parse errors from the HTTP library get the same cleanup and report as IO
                    // errors.
                    if (saving) {
                        JsonData.load(mContext, uri).delete();
                    }
                    callerThread.post(new Runnable() {
                        @Override
                        public void run() {
                            // callback
                            callback.onException(e);
                        }
                    });
                } finally {
                    // 接続を閉じる
                    httpclient.getConnectionManager().shutdown();
                }
            }
        }).start();
    }

    /**
     * Jsonをダウンロードする
     * このメソッドはUIスレッドで実行しても良い
     *
     * @param uri Json先のuri
     */
    public void download(final Uri uri) {
        // A callback with empty bodies, for refreshing the cache in the background when the result
        // does not matter.
        download(uri, new JsonLoadCallback() {
            @Override
            public void onFinishLoad(@Nullable JSONObject jsonObject) {

            }

            @Override
            public void onFailure() {

            }

            @Override
            public void onException(Exception e) {

            }
        });
    }

    /**
     * Json読み込みのコールバック
     */
    public interface JsonLoadCallback {

        /**
         * 読み込み完了時のコールバック
         * @param jsonObject 読み込んだデータもしくはnull
         */
        void onFinishLoad(@Nullable JSONObject jsonObject);

        /**
         * Called on the caller's thread when the server answered with a status other than 200; the
         * cache is unchanged.
         */
        void onFailure();

        /**
         * Called on the caller's thread with the IOException or ParseException that stopped the
         * download; any partly written cache file has already been deleted.
         */
        void onException(Exception e);
    }

}
