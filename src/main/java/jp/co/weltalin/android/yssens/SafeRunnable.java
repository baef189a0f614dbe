/*
 * Adapts SensorCore.sendLogs to a Runnable: any Throwable is caught, BatchLogSender's sending flag
 * is cleared and the stack trace is logged, so nothing propagates.
 */
package jp.co.weltalin.android.yssens;

class SafeRunnable implements Runnable {
    final SensorCore target;

    SafeRunnable(SensorCore core) {
        this.target = core;
    }

    @Override
    public void run() {
        try {
            target.sendLogs();
        } catch (Throwable t) {
            BatchLogSender.setSending(false);
            SensorUtils.logErrorMessage(SensorUtils.stackTraceToString(t));
        }
    }
}
