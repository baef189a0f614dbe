/*
 * Builds the event buffer off the caller's thread, then starts the upload thread.
 */
package jp.co.weltalin.android.yssens;

class StartTask implements Runnable {
	final SensorCore core;

	StartTask(SensorCore owner) {
		core = owner;
	}

	@Override
	public void run() {
		try {
			core.initBufferStore();

			// アップロードスレッド実行
			new UploadTask().start();
		} catch (Throwable ex) {
			SensorUtils.logException("YSSensPrivate.start.thread.run", ex);
		}
	}
}
