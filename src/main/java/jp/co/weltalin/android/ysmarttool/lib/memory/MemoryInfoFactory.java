package jp.co.weltalin.android.ysmarttool.lib.memory;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Reads the device's memory from the ActivityManager.
 */
public class MemoryInfoFactory {

    private final Context mContext;

    public MemoryInfoFactory(Context context) {
        mContext = context;
    }

    /**
     * Calls back onSuccess with the current reading, on the caller's thread, or onFailre when there
     * is no ActivityManager or it reports no total memory.
     */
    public void get(OnGetMemoryInfoCallback callback) {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo raw = new ActivityManager.MemoryInfo();
        // Without an ActivityManager, raw keeps its zero fields, so the check below reports
        // onFailre.
        if (am != null) {
            am.getMemoryInfo(raw);
        }
        // A total of 0 or less is the only failure signal. It also covers the missing-manager
        // case.
        if (raw.totalMem <= 0) {
            callback.onFailre();
            return;
        }
        callback.onSuccess(new MemoryInfo(raw));
    }
}
