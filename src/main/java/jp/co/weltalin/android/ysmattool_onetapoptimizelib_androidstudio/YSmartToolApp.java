/*
 * Holds the package name that LibClientPackage compares against and launches.
 */
package jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio;

public class YSmartToolApp {
    /** パッケージ名 */
    public static final String PACKAGENAME = "jp.co.weltalin.android.ysmarttool";
}
