/*
 * Fetches an image over HTTP on a background thread and stores the raw response bytes as the cache
 * file for its URI, which hasCache and getCache later test and decode through ImageData. The
 * download reports nothing back: success shows only as a cache file appearing, and a non-200 reply
 * or an error before writing starts leaves any earlier file in place.
 */
package jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio.ad.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.Nullable;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageLoader {

    private Context mContext;

    public ImageLoader(Context context){
        this.mContext = context;
    }

    /**
     * バナーをダウンロードする
     * バイト列のまま保存する
     *
     * @param uri ダウンロード先のUri
     */
    public void download(final Uri uri) {
        // Each call starts a new thread and returns at once; the caller is not told when the
        // download ends.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpclient = new DefaultHttpClient();
                // Set once the cached file is being overwritten; before that a failure keeps it.
                boolean saving = false;
                try {
                    HttpGet httpget = new HttpGet(uri.toString());
                    HttpResponse response = httpclient.execute(httpget);

                    //ファイルを保存
                    if (response != null && response.getStatusLine().getStatusCode() == 200) {
                        final ImageData data = ImageData.load(mContext, uri);
                        saving = true;
                        data.saveTo(response.getEntity().getContent());
                    }
                } catch (IOException e) {
                    // エラーは無視
                    if (saving) {
                        // The partly written file is removed so getCache does not decode a
                        // truncated image.
                        ImageData.load(mContext, uri).delete();
                    }
                    e.printStackTrace();
                } finally {
                    // 接続を閉じる
                    httpclient.getConnectionManager().shutdown();
                }
            }
        }).start();
    }

    /**
     * キャッシュが存在しているかを取得する
     * @return 画像のキャッシュファイルが存在しているか
     */
    public boolean hasCache(Uri uri) {
        return ImageData.load(mContext, uri).hasBitmap();
    }

    /**
     * キャッシュを取得する
     * @return キャッシュが存在しない場合には、null
     */
    @Nullable
    public Bitmap getCache(Uri uri) {
        // Reading and decoding run on the calling thread.
        return ImageData.load(mContext, uri).readBitmap();
    }

}
