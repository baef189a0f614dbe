package jp.co.weltalin.android.yssens;

/**
 * Sends the buffered logs every flushFrequency seconds: once a second it checks how long ago the
 * last send was, and flushes when that is flushFrequency seconds or more. Ends when interrupted.
 */
class UploadTask extends Thread {
    final SensorCore core = SensorCore.getInstance();

    UploadTask() {
        super("YSSensUpload");
        // A daemon thread does not keep the JVM running.
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            while (!isInterrupted()) {
                // It sleeps first, so the first check comes after one second. An interrupt during
                // the sleep throws and ends the loop.
                Thread.sleep(1000);
                // With the last send at 100 s and a frequency of 30, the first check at 130 s or
                // later flushes.
                if (System.currentTimeMillis() / 1000 - core.getLastSendTime() >= core.getFlushFrequency()) {
                    core.flush();
                }
            }
        } catch (InterruptedException e) {
            // stopped
        } catch (Throwable t) {
            // Any other throwable ends the thread after logging it. Nothing here restarts it.
            SensorUtils.logException("YSSensUploadTask.run", t);
        }
    }
}
