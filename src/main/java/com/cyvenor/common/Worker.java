package com.cyvenor.common;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The worker thread: runs the queued tasks one after another, in the order they were queued.
 */
public class Worker extends Thread {
    private final BlockingQueue<Task> queue = new LinkedBlockingQueue<>();

    public Worker() {
        // Daemon, so a worker waiting on an empty queue never keeps the process alive.
        setDaemon(true);
    }

    public void enqueue(Task task) {
        queue.add(task);
    }

    @Override
    public void run() {
        try {
            while (true) {
                // take blocks while the queue is empty. A task that throws ends this loop, and
                // later tasks never run.
                queue.take().run();
            }
        } catch (InterruptedException ignored) {
            // Stopped.
        }
    }
}
