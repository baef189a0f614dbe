/*
 * Names the SharedPreferences file that holds each ad's shown time and the last JSON fetch time.
 */
package jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio.ad.onetap.model;

/* package */ class Constants {
    static final String PREFERENCE_FILE_ONETAP = "jp.co.weltalin.android.ysmattool_onetapoptimizelib.PREFERENCE_FILE_ONETAP";
}
