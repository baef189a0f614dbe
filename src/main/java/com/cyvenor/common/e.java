package com.cyvenor.common;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The worker thread: runs the queued tasks one after another, in the order they were queued.
 */
public class e extends Thread {
    private final BlockingQueue<d> queue = new LinkedBlockingQueue<>();

    public e() {
        setDaemon(true);
    }

    public void a(d task) {
        queue.add(task);
    }

    @Override
    public void run() {
        try {
            while (true) {
                queue.take().a();
            }
        } catch (InterruptedException ignored) {
            // Stopped.
        }
    }
}
