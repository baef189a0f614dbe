/*
 * Wraps one image file in the app's private file storage, named from a URI through
 * StringUtil.toFileName, so the loader can save downloaded bytes, test for the file, decode it to
 * a Bitmap or delete it. The instance keeps the application context rather than the context it was
 * given.
 */
package jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio.ad.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio.util.FileUtils;
import jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio.util.StringUtil;

class ImageData {

    /**
     * Downloads and cache lookups each call this with the URI, so they address the file that
     * StringUtil.toFileName names for it.
     */
    static ImageData load(Context context, Uri picture) {
        String fileName = StringUtil.toFileName(picture);
        return new ImageData(context, fileName);
    }

    private Context mContext;
    private String mFileName;

    public ImageData(Context context, String fileName) {
        mContext = context.getApplicationContext();
        mFileName = fileName;
    }

    /**
     * 画像をBitmapに変換する
     * @return Bitmap
     */
    @Nullable
    public Bitmap readBitmap() {
        Bitmap bm = null;
        FileInputStream fis = null;
        try {
            fis = this.mContext.openFileInput(mFileName);
            // BitmapFactory returns null when the bytes cannot be decoded, so a corrupt file also
            // yields null.
            bm = BitmapFactory.decodeStream(fis);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            // A failing close, including when no stream was opened because the file is missing,
            // makes the method return null instead of bm.
            try {
                fis.close();
            } catch (Exception e) {
                // 閉じられなかった場合は読み込み失敗として扱う
                return null;
            }
        }
        return bm;
    }

    /**
     * 画像のBitmapがキャッシュされているかを判定する
     *
     * @return キャッシュされているかどうか
     */
    public boolean hasBitmap() {
        final File file = mContext.getFileStreamPath(mFileName);
        // Only existence is tested, so a file that fails to decode still counts as cached.
        return file == null ? false : file.exists();
    }

    /**
     * 画像のファイルを削除する
     */
    public void delete() {
        FileUtils.deleteFile(mContext, mFileName);
    }

    /**
     * ファイル保存
     */
    public void saveTo(InputStream in) throws IOException {
        FileUtils.writeFile(mContext, in, mFileName);
    }

}
