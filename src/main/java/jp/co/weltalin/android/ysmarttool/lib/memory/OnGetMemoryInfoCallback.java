package jp.co.weltalin.android.ysmarttool.lib.memory;

/**
 * The answer of MemoryInfoFactory.get.
 */
public interface OnGetMemoryInfoCallback {
    /**
     * Called only when the reading's total memory is above zero.
     */
    void onSuccess(MemoryInfo memoryInfo);

    /** The memory could not be read. */
    void onFailre();
}
