/*
 * Tells whether the host app is the package named by YSmartToolApp.PACKAGENAME and, only in that
 * case, starts that package's launch activity.
 */
package jp.co.weltalin.android.ysmattool_onetapoptimizelib_androidstudio;

import android.content.Context;

public class LibClientPackage {
    /**
     * Static, so each new instance replaces the context that every instance uses.
     */
    private static Context mContext;
    public LibClientPackage(Context context) {
        mContext = context;
    }

    public boolean isSmartTool() {
        return YSmartToolApp.PACKAGENAME.equals(mContext.getPackageName());
    }

    /**
     * スマートツールの場合のみ、スマートツールを起動する
     */
    public void launchIfSmartTool() {
        if (isSmartTool()) {
            mContext.startActivity(mContext.getPackageManager().getLaunchIntentForPackage(YSmartToolApp.PACKAGENAME));
        }
    }
}
