/*
 * Runnable that flushes the sender's sensor; BeaconSender.endTracking posts it to run after 500
 * ms.
 */
package jp.co.weltalin.android.yssens;

class FlushTask implements Runnable {
    final BeaconSender beaconSender;
    
    FlushTask(BeaconSender beaconSender) {
        this.beaconSender = beaconSender;
    }
    
    @Override
    public void run() {
        beaconSender.sensor.flush();
    }
};
