package jp.co.weltalin.pv.lib;

import android.content.Context;
import android.os.Build;

/**
 * The User-Agent sent with each page view: the app's package and the device's Android release,
 * model and build.
 */
public class UserAgentProvider {

    private final String userAgent;

    public UserAgentProvider(final Context context) {
        // Built once. For example "app.pkg (Linux; Android 4.4; X1 Build/ABC12)".
        this.userAgent = context.getPackageName() + " (Linux; Android " + Build.VERSION.RELEASE
            + "; " + Build.MODEL + " Build/" + Build.ID + ")";
    }

    public String getUserAgent() {
        return userAgent;
    }
}
