package com.cyvenor.common;

/**
 * A task for the worker thread.
 */
public interface Task {
    /**
     * Runs on the worker thread. Tasks run one at a time, so a slow task holds back every task
     * queued after it.
     */
    void run();
}
