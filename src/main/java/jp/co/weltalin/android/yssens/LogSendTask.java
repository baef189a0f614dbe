/*
 * Runnable that passes one batch and its event IDs to BatchLogSender.sendAndRemove on a pool
 * thread. Any Throwable is caught and logged, so it does not end the executor's worker thread.
 */
package jp.co.weltalin.android.yssens;

import java.util.ArrayList;

import org.json.JSONArray;

class LogSendTask implements Runnable {
    final BatchLogSender sender;
    final JSONArray requests;
    final ArrayList eventIds;

    LogSendTask(BatchLogSender sender, JSONArray requests, ArrayList eventIds) {
        this.sender = sender;
        this.requests = requests;
        this.eventIds = eventIds;
    }

    @Override
    public void run() {
        try {
            sender.sendAndRemove(requests, eventIds);
        } catch (Throwable occured) {
            SensorUtils.logErrorMessage(SensorUtils.stackTraceToString(occured));
        }
    }
}
