/*
 * Converts strings for two uses: toFileName turns a URI's text into something usable as a file
 * name, and parseDate reads a fixed "yyyy/MM/dd HH:mm" string into a Date, giving null instead of
 * throwing when the text is empty or does not parse.
 */
package jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio.util;

import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * StringUtil
 */
public class StringUtil {

    /**
     * URIをファイルとして使用できる文字列に変換
     * /と:を_に変換
     * @param resUri
     *            URI
     * @return fileName ファイル名
     */
    public static String toFileName(Uri resUri) {
        String fileName = resUri.toString();
        fileName = fileName.replaceAll("/", "_");
        fileName = fileName.replaceAll(":", "_");
        return fileName;
    }

    /**
     * 決められた日付文字列をDate型に変換する
     *
     * @param timeStr 日付文字列（フォーマット：yyyy/MM/dd HH:mm）
     * @return 日付
     */
    @Nullable
    public static Date parseDate(@Nullable final String timeStr) {
        Date date = null;

        // Null or empty input skips parsing, so the method returns null.
        if ( !TextUtils.isEmpty(timeStr) ) {
            // A new formatter is made on each call, so no SimpleDateFormat instance is shared
            // between callers.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.JAPAN);
            try {
                date = simpleDateFormat.parse(timeStr);
            } catch (ParseException e) {
                // 文字列のフォーマットが正しくない場合例外発生
                date = null;
            }
        }

        return date;
    }
}
