package jp.co.weltalin.android.ysmarttool.lib.memory.opt;

import android.app.ActivityManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Frees memory by killing the background processes of the running apps.
 */
public class MemoryOptimizer {

    private final Context mContext;

    public MemoryOptimizer(Context context) {
        mContext = context;
    }

    /**
     * Kills the background processes of every running app that is neither in ignorePackages nor
     * this app, then calls back onFinishOptimize with those packages, on the caller's thread.
     * Calls back onFailure when there is no ActivityManager or it refuses (no
     * KILL_BACKGROUND_PROCESSES permission).
     */
    public void optimize(List<String> ignorePackages, OnFinishOptimizeCallback callback) {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            callback.onFailure();
            return;
        }
        List<String> killed = new ArrayList<>();
        try {
            // A null list is treated as no processes running, so the callback gets an empty list.
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo process : processes) {
                    if (process.pkgList == null) {
                        continue;
                    }
                    // One process can host several packages, and one package can appear in several
                    // processes; the killed list makes each package count once.
                    for (String packageName : process.pkgList) {
                        // ignorePackages must not be null. Only SecurityException is caught, so
                        // other exceptions reach the caller.
                        if (ignorePackages.contains(packageName)
                                || packageName.equals(mContext.getPackageName())
                                || killed.contains(packageName)) {
                            continue;
                        }
                        // If a later kill throws SecurityException, the packages already killed
                        // stay killed, but onFailure reports none of them.
                        am.killBackgroundProcesses(packageName);
                        killed.add(packageName);
                    }
                }
            }
        } catch (SecurityException e) {
            callback.onFailure();
            return;
        }
        callback.onFinishOptimize(killed);
    }
}
