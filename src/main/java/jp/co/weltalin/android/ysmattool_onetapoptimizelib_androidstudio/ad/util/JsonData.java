/*
 * Wraps one JSON file in the app's private file storage, named from a URI, for saving a downloaded
 * body, reading it back as a JSONObject and deleting it. readJSONObject never returns null: a
 * missing, unreadable or malformed file comes back as an empty object, which JsonLoader treats as
 * no cache.
 */
package jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio.ad.util;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio.util.FileUtils;
import jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

class JsonData {

    @NonNull
    static JsonData load(Context context, Uri jsonUri) {
        String fileName = StringUtil.toFileName(jsonUri);
        return new JsonData(context, fileName);
    }

    private Context mContext;
    private String mFileName;

    JsonData(Context context, String fileName) {
        mContext = context.getApplicationContext();
        mFileName = fileName;
    }

    /**
     * ファイル保存
     */
    public void saveTo(InputStream in) throws IOException {
        FileUtils.writeFile(mContext, in, mFileName);
    }

    /**
     * Jsonのファイルを削除する
     */
    public void delete() {
        FileUtils.deleteFile(mContext, mFileName);
    }

    /**
     * Jsonのファイルを読み取る
     */
    @NonNull
    public JSONObject readJSONObject() {
        JSONObject rootJsonObject = null;
        FileInputStream fis = null;
        try {
            fis = this.mContext.openFileInput(mFileName);
            // available() is taken as the whole file length and a single read fills the buffer;
            // the bytes are then decoded with the platform default charset.
            int fileLength = fis.available();
            byte[] buffer = new byte[fileLength];
            fis.read(buffer);

            String jsonString = new String(buffer);

            // A body such as a JSON array or plain text throws JSONException here and ends as an
            // empty object.
            rootJsonObject = new JSONObject(jsonString);
        } catch (JSONException e) {
            rootJsonObject = new JSONObject();
        } catch (IOException e) {
            rootJsonObject = new JSONObject();
        } finally {
            try {
                fis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return rootJsonObject;
    }

}
