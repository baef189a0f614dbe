package jp.co.weltalin.android.yssens;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * The buffer on the heap, used when SQLite cannot be. It keeps the same rules as
 * SqliteEventBuffer: 5 to 256 rows, the oldest trimmed first, at most 40 records per flush.
 */
class InMemoryEventBuffer extends EventBuffer {

    /** Stored records by id, oldest first. */
    private final LinkedHashMap<Integer, EventRecord> rows = new LinkedHashMap<Integer, EventRecord>();
    private int lastId = 0;
    private final int maxRows;

    InMemoryEventBuffer(int maxRows) {
        // Clamped: 1000 becomes 256, and 0 becomes 5.
        this.maxRows = Math.max(5, Math.min(256, maxRows));
        // Set before startThread, or the worker's loop would end at once.
        this.running = true;
        startThread();
    }

    @Override
    public synchronized void persist(EventRecord event) {
        // Ids start at 1 and only grow, so insertion order is also age order.
        rows.put(++lastId, event);
    }

    @Override
    public synchronized void trim() {
        Iterator<Integer> ids = rows.keySet().iterator();
        // The excess is counted once and removed from the head, the oldest rows. For example, 258
        // rows with a limit of 256 removes 2.
        for (int excess = rows.size() - maxRows; excess > 0; excess--) {
            ids.next();
            ids.remove();
        }
    }

    @Override
    public synchronized void prepareToFlush(JSONArray array, ArrayList deleteID, int charLength) {
        int taken = 0;
        try {
            for (Map.Entry<Integer, EventRecord> row : rows.entrySet()) {
                // Checked before the increment, so a batch holds 40 records.
                if (taken++ == 40) {
                    break;
                }
                array.put(row.getValue().toJson());
                deleteID.add(row.getKey());
            }
        } catch (Exception e) {
            SensorUtils.logException("YSSensMemoryEventBuffer.prepareToFlush", e);
        }
    }

    @Override
    public synchronized void deleteEvents(ArrayList deleteIDs) {
        // Ids that are no longer present are ignored.
        rows.keySet().removeAll(deleteIDs);
    }

    @Override
    public synchronized boolean isFull() {
        return rows.size() >= maxRows;
    }

    @Override
    public boolean isReady() {
        // No lock needed; running is volatile.
        return running;
    }

    @Override
    public synchronized void cleanup() {
        // Cleared first, so a record the worker already took is not stored. DUMMY then wakes a
        // worker blocked in take.
        running = false;
        queue.clear();
        EventRecord event = new EventRecord();
        event.setup(EventType.DUMMY, 0, null, null, null);
        enqueue(event);
        rows.clear();
    }

    /** The heap does not fail, so there is nothing to report. */
    @Override
    public void flush() {
    }
}
