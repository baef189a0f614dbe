package jp.co.weltalin.android.yssens;

import java.util.ArrayList;

import org.json.JSONArray;

class LogSendTask implements Runnable {
    final BatchLogSender sender;
    final JSONArray array;
    final ArrayList list;

    LogSendTask(BatchLogSender sender, JSONArray array, ArrayList list) {
        this.sender = sender;
        this.array = array;
        this.list = list;
    }

    @Override
    public void run() {
        try {
            sender.sendAndRemove(array, list);
        } catch (Throwable occured) {
            SensorUtils.logErrorMessage(SensorUtils.stackTraceToString(occured));
        }
    }
}
