package jp.co.weltalin.android.yssens;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;

/**
 * A log buffer. Records are queued by enqueue and stored by a worker thread, which persists each
 * one and then trims the buffer back to its row limit. prepareToFlush hands out the oldest records
 * with their ids, and deleteEvents removes them once they are sent.
 */
abstract class EventBuffer {

    /** Records waiting for the worker. */
    protected LinkedBlockingQueue<EventRecord> queue = new LinkedBlockingQueue<EventRecord>();

    /** The worker runs while this is true; cleanup clears it and wakes the worker with DUMMY. */
    protected volatile boolean running = false;

    /** The sensor that is told when the buffer fails. */
    protected SensorCore config = SensorCore.getInstance();

    /**
     * running must already be true. Otherwise the loop in work ends at once and records queue with
     * nothing storing them.
     */
    void startThread() {
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                work();
            }
        }, "YSSensEventBuffer");
        worker.setDaemon(true);
        worker.start();
    }

    private void work() {
        while (running) {
            try {
                EventRecord record = queue.take();
                // Checked again after take, so a record taken after cleanup is not stored.
                if (running && record.kind != EventType.DUMMY) {
                    persist(record);
                    // Trimming after each stored record keeps the buffer at most one row over its
                    // limit.
                    if (isFull()) {
                        trim();
                    }
                }
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                // A record that cannot be stored is dropped; the worker goes on with the next one.
                SensorUtils.logException("YSSensEventBuffer.run", e);
            }
        }
    }

    public void enqueue(EventRecord event) {
        // Null events are dropped. offer on this unbounded queue does not block the caller.
        if (queue != null && event != null) {
            queue.offer(event);
        }
    }

    public abstract void cleanup();

    public abstract void deleteEvents(ArrayList deleteIDs);

    public abstract void prepareToFlush(JSONArray array, ArrayList deleteID, int charLength);

    public abstract void trim();

    public abstract void persist(EventRecord event);

    public abstract boolean isFull();

    public abstract boolean isReady();

    /** Reports a failure of the buffer. */
    public abstract void flush();
}
