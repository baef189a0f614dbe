package jp.co.weltalin.android.ysmarttool.lib.memory.opt;

import java.util.List;

/**
 * The answer of MemoryOptimizer.optimize.
 */
public interface OnFinishOptimizeCallback {
    /** The package names whose background processes were killed. */
    void onFinishOptimize(List<String> killedPackages);

    /**
     * Nothing is reported as killed, though some packages may already have been.
     */
    void onFailure();
}
