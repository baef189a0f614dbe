package jp.co.weltalin.android.ysmarttool.lib.memory;

/**
 * A size in bytes.
 */
public class ByteSize {

    private final long mBytes;

    public ByteSize(long bytes) {
        mBytes = bytes;
    }

    /**
     * The whole percent (rounded down) that this size is of the other one; 0 when the other is
     * empty. For example, 3 GB of 8 GB gives 37.
     */
    public int getRateOf(ByteSize other) {
        if (other.mBytes <= 0) {
            return 0;
        }
        // Multiplied before dividing so the percent survives integer division. A negative size
        // gives a negative rate.
        return (int) (mBytes * 100 / other.mBytes);
    }
}
