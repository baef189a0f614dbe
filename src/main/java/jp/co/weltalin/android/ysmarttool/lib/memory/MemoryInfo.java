package jp.co.weltalin.android.ysmarttool.lib.memory;

import android.app.ActivityManager;
import android.content.Context;

/**
 * One reading of the device's memory, as the ActivityManager reported it.
 */
public class MemoryInfo {

    private final ActivityManager.MemoryInfo mRaw;

    /**
     * Package-private, so only MemoryInfoFactory builds one. The raw reading is kept as given, not
     * copied.
     */
    MemoryInfo(ActivityManager.MemoryInfo raw) {
        mRaw = raw;
    }

    /** Total memory in bytes. */
    public long getRawTotalMemory() {
        return mRaw.totalMem;
    }

    /** Free memory in bytes, read from the ActivityManager now rather than from this reading. */
    public long getRawFreeMemory(Context context) {
        ActivityManager.MemoryInfo now = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(now);
        return now.availMem;
    }

    /**
     * From the stored reading, so it can differ from getRawFreeMemory, which reads again.
     */
    public ByteSize getFreeMemoryByteSize() {
        return new ByteSize(mRaw.availMem);
    }

    public ByteSize getTotalMemoryByteSize() {
        return new ByteSize(mRaw.totalMem);
    }
}
