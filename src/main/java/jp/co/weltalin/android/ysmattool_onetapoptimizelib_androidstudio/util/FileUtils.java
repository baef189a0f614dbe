package jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * ファイルのユーティリティ
 */

public class FileUtils {

    /**
     * ファイルをストレージに保存する
     * @param context コンテキスト
     * @param targetInputStream Inputstream
     * @param fileName 保存ファイル名
     * @throws IOException Exception thrown
     */
    public static void writeFile(final Context context, final InputStream targetInputStream, final String fileName) throws IOException {
        // 保存ストリームオープン
        FileOutputStream outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        // Bytes are copied in chunks of up to 4096; the last read may fill only part of the
        // buffer, so only len bytes are written.
        final int DEFAULT_BUFFER_SIZE = 4096;
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        try {
            int len;
            while (true) {
                len = targetInputStream.read(buffer);
                if ( -1 == len) {
                    break;
                }
                // データ保存
                outputStream.write(buffer, 0 , len);
            }
        } catch (Exception e) {
            // A failed read or write is passed on, so the caller knows the file is only partly
            // written.
            e.printStackTrace();
            throw e;
        } finally {
            // ストリームクローズ
            targetInputStream.close();
            // The input stream is closed first; if that close throws, the output stream is not
            // closed.
            outputStream.close();
        }
    }

    /**
     * ファイル削除
     * @param context コンテキスト
     * @param fileName ファイル名
     */
    public static void deleteFile(final Context context, final String fileName) {
        // The name is resolved inside the app's private files directory, the same place writeFile
        // saves to, so both must get the same fileName.
        File file = context.getFileStreamPath(fileName);
        if (file.exists()) {
            // The result of delete is ignored, so a failed delete goes unnoticed.
            file.delete();
        }
    }
}
