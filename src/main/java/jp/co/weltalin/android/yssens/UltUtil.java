/*
 * Static helpers for ULT tags: some read device and app details through SensorCore's context, and
 * others check keys and values a caller supplies. Every device lookup returns an empty string when
 * the context, or a manager or service it asks for, is null. Each validator applies its checks in
 * order, keeps the message of the first one that fails, and logs it as a USAGE error under
 * PRMCONTEXT before returning false.
 */
package jp.co.weltalin.android.yssens;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

final class UltUtil {

    /**
     * ULTの予約語
     */
    protected static final String[] reservedParams =
            {"ltarget", "_p", "viewtime", "scrnpos"};


    /**
     * ULTタグに指定するappVersionを取得する.
     *
     * @return appVersion
     */
    static String getAppVersion() {
        // versionName is returned as the package manager gives it. A missing package is logged and
        // yields an empty string.
        if (SensorCore.getInstance().context == null) {
            return "";
        }

        try {
            PackageManager pm = SensorCore.getInstance().context.getPackageManager();
            if (pm == null) {
                return "";
            }
            PackageInfo pi = pm.getPackageInfo(SensorCore.getInstance().context.getPackageName(), 0);
            return pi == null ? "" : pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            SensorUtils.logDebug("パッケージビルドバージョン取得に失敗しました");
            SensorUtils.logException("YSSensULTUtil.getAppVersion", e);
            return "";
        }
    }

    /**
     * boolを "on"/"off" の文字列に変換して返す.
     *
     * @param onoff true のとき "on" を、false のとき "off" を返す.
     * @return true のとき "on" を、false のとき "off" を
     */
    static String onOff(boolean onoff) {
        return onoff ? "on" : "off";
    }

    /**
     * ULTタグのキーの内容のエラーチェック.
     *
     * @param key 調べる ULT タグのキー
     * @return 不正でないときtrue、そうでないときfalse
     */
    public static boolean isValidUltKey(String key) {

        boolean rv = true;
        String msg = "";
        // Checks stop at the first failure. "_p", "_err_mtd" and "_err_st" are the only underscore
        // keys let through, and a key of exactly 8 chars passes while 9 fails, so "_err_mtd", at 8
        // chars, passes both checks.
        if (key == null || key.equals("")) {
            rv = false;
            msg = "ULTキーとしてnullまたは空文字は設定できません。";
        } else if (key.startsWith("_") && !key.equals("_p") && !key.equals("_err_mtd") && !key.equals("_err_st")) {
            rv = false;
            msg = "ULTキーとしてアンダーバー「_」で始まる文字列（" + key + "）は設定できません。";
        } else if (key.length() > 8) {
            rv = false;
            msg = "ULTキーとして8文字より大きい文字列（" + key + "）は設定できません。";
        } else if (containsControlChars(key)) {
            rv = false;
            msg = "ULTキーとして制御文字（" + key + "）は設定できません。";
        }

        if (!rv) {  //.keyにおかしい文字が含まれていたらエラーログを出力
            SensorUtils.logError(ErrorCategory.USAGE,
                    LogCategory.PRMCONTEXT,
                    msg);
        }

        return rv;

    }

    /**
     * 電話タイプを示す文字列を返す.
     *
     * @return 電話タイプを示す文字列
     */
    static String getPhoneTypeName() {
        if (SensorCore.getInstance().context == null) {
            return "";
        }

        TelephonyManager manager;
        manager = ((TelephonyManager) SensorCore.getInstance().context.getSystemService(Context.TELEPHONY_SERVICE));
        if (manager == null) {
            return "";
        }

        int phoneType = manager.getPhoneType();
        String phoneTypeName;

        // Any other value, such as PHONE_TYPE_NONE, maps to UNKNOWN.
        if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
            phoneTypeName = "CDMA";
        } else if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
            phoneTypeName = "GSM";
        } else if (phoneType == TelephonyManager.PHONE_TYPE_SIP) {
            phoneTypeName = "SIP";
        } else {
            phoneTypeName = "UNKNOWN";
        }
        return phoneTypeName;
    }

    /**
     * ページパラメータのキー名をチェックする.
     *
     * @param key キー
     * @return キー名が適正な場合にtrueを、そうでない場合にfalseを返す
     */
    static boolean isValidPageParamKey(String key) {
        boolean rv = true;
        String msg = "";
        if (key == null || key.equals("")) {
            rv = false;
            msg = "ULTのページパラメータキーとしてnullまたは空文字は設定できません。";
        } else if (key.startsWith("A_")) {
            rv = false;
            msg = "ULTのページパラメータキーとして「A_」で始まる文字列（" + key + "）は予約語に含まれるため、設定できません。";
        } else {
            for (String s : reservedParams) {
                if (key.equals(s)) {
                    rv = false;
                    msg = "ULTのページパラメータキーとして " + key + " は予約語に含まれるため、設定できません。";
                    break;
                }
            }
        }

        if (!rv) {
            SensorUtils.logError(ErrorCategory.USAGE,
                    LogCategory.PRMCONTEXT,
                    msg);
        }
        return rv;
    }

    /**
     * 画面の解像度を取得する
     *
     * @return 画面の解像度を示す文字列
     */
    static String getScreenResolution() {
        if (SensorCore.getInstance().context == null) {
            return "";
        }

        WindowManager manager;
        manager = ((WindowManager) SensorCore.getInstance().context.getSystemService(Context.WINDOW_SERVICE));
        if (manager == null) {
            return "";
        }

        Display d = manager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        d.getMetrics(metrics);
        StringBuilder sb = new StringBuilder();

        String orientation = SensorCore.getInstance().getOrientation();
        // Orientation "0" puts width first, and any other value swaps them. For example,
        // widthPixels 1080 and heightPixels 1920 give "1080x1920" for "0" and "1920x1080"
        // otherwise.
        if (orientation.equals("0")) {
            sb.append(Integer.toString(metrics.widthPixels)).append('x').append(Integer.toString(metrics.heightPixels));
        } else {
            sb.append(Integer.toString(metrics.heightPixels)).append('x').append(Integer.toString(metrics.widthPixels));
        }
        return sb.toString();
    }

    /**
     * ULTタグ - 任意指定値のエラーチェック.
     *
     * @param value 調べる ULT タグ - 任意指定値
     * @return 不正でないときtrue、そうでないときfalse
     */
    public static boolean isValidVariableValue(String value) {

        boolean rv = true;
        String msg = "";
        // length() counts UTF-16 units, so 300 is accepted and 301 rejected; a character outside
        // the Basic Multilingual Plane counts as two.
        if (value == null || value.equals("")) {
            rv = false;
            msg = "ULTバリューとしてnullまたは空文字は設定できません。";
        } else if (value.length() > 300) {
            rv = false;
            msg = "ULTバリューとして300文字より大きい文字列（" + value + "）は設定できません。";
        } else if (containsControlChars(value)) {
            rv = false;
            msg = "ULTバリューとして制御文字（" + value + "）は設定できません。";
        }

        if (!rv) {  //.keyにおかしい文字が含まれていたらエラーログを出力
            SensorUtils.logError(ErrorCategory.USAGE,
                    LogCategory.PRMCONTEXT,
                    msg);
        }

        return rv;


    }

    /**
     * 文字列の中に iso control character が含まれているかどうかを調べる.
     *
     * @param value 調べる文字列
     * @return iso control character が含まれて居るときtrue、そうでないときfalse
     */
    static boolean containsControlChars(String value) {

        // Character.isISOControl covers U+0000 to U+001F and U+007F to U+009F, so tab and newline
        // count as control characters. value must not be null; both validators check for null
        // before calling this.
        boolean rv = false;

        char[] chars = value.toCharArray();
        for (char c : chars) {
            if (Character.isISOControl(c)) {
                rv = true;
                break;
            }
        }

        return rv;


    }

    /**
     * セルラー契約MCC取得
     *
     * @return MCC
     */
    static String getSimMcc() {

        if (SensorCore.getInstance().context == null) {
            return "";
        }

        TelephonyManager manager;
        manager = ((TelephonyManager) SensorCore.getInstance().
                context.getSystemService(Context.TELEPHONY_SERVICE));
        if (manager == null) {
            return "";
        }

        // getSimOperator gives the MCC digits followed by the MNC digits. For "12345", getSimMcc
        // returns "123" and getSimMnc returns "45"; for "123456" the MNC is "456"; anything
        // shorter than 5 chars yields an empty string.
        String mcc = manager.getSimOperator();
        if (mcc == null || mcc.equals("") || mcc.length() < 5) {
            return "";
        }
        return mcc.substring(0, 3);
    }

    /**
     * セルラー契約MNC取得
     *
     * @return MNC
     */
    static String getSimMnc() {

        if (SensorCore.getInstance().context == null) {
            return "";
        }

        TelephonyManager manager;
        manager = ((TelephonyManager) SensorCore.getInstance().
                context.getSystemService(Context.TELEPHONY_SERVICE));
        if (manager == null) {
            return "";
        }

        String mnc = manager.getSimOperator();
        if (mnc == null || mnc.equals("") || mnc.length() < 5) {
            return "";
        }
        // Everything after the 3-digit MCC is returned, so a 2- or 3-digit MNC comes back whole.
        return mnc.substring(3);
    }

    static String getGooglePlayVersion() {
        if (SensorCore.getInstance().context == null) {
            return "";
        }

        PackageManager pm;
        ApplicationInfo ai;
        PackageInfo pi;
        String gpsversion = "";

        try {
            pm = SensorCore.getInstance().context.getPackageManager();
            if (pm == null) {
                return "";
            }
            // Looks up the Play Store package. When it is not installed, NameNotFoundException is
            // logged at debug level only and gpsversion stays empty.
            ai = pm.getApplicationInfo("com.android.vending", 0);
            if (ai == null) {
                return "";
            }
            if (ai.packageName.equals("com.android.vending")) {
                pi = pm.getPackageInfo("com.android.vending", 0);
                if (pi != null) {
                    gpsversion = pi.versionName;
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            SensorUtils.logDebug("GooglePlayのバージョン取得失敗");
        } catch (Exception e) {
            SensorUtils.logDebug("GooglePlayのバージョン取得失敗");
            SensorUtils.logException("YSSensULTUtil.getGooglePlayVersion", e);
        }
        return gpsversion;
    }

    /**
     * 画面の密度を取得
     *
     * @return density を示す文字列
     */
    static String getDisplayDensity() {
        // The density float is rendered with Float.toString; for example, 2.0 becomes "2.0" and
        // 2.625 becomes "2.625".
        return SensorCore.getInstance().context != null ?
               Float.toString(SensorCore.getInstance().context.getResources().getDisplayMetrics().density) : "";
    }
}
