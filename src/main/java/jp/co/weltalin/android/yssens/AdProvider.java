/*
 * Reads the advertising id and limit-ad-tracking flag by binding the advertising-id service and
 * calling it directly over its binder. load must run on a background thread: it binds, waits up to
 * ten seconds for the binder, makes two transactions through call, then unbinds. The getters
 * return the fields, which are null until a load succeeds and are reset to null when one fails.
 */
package jp.co.weltalin.android.yssens;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Reads the advertising id and the limit-ad-tracking flag from the device's advertising-id service
 * (Google Play services). Where that service is absent, or off a background thread, both stay
 * null.
 */
class AdProvider {
    private static final String SERVICE_ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String SERVICE_PACKAGE = "com.google.android.gms";
    private static final String SERVICE_INTERFACE = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    private String advertisingId = null;
    private Boolean limitAdTracking = null;

    void load() {
        Context context = SensorCore.getInstance().context;
        Intent intent = new Intent(SERVICE_ACTION).setPackage(SERVICE_PACKAGE);
        // Binding waits for the service, which the main thread must not do.
        if (context == null || Looper.myLooper() == Looper.getMainLooper()
                || context.getPackageManager().resolveService(intent, 0) == null) {
            return;
        }
        // Capacity one carries the binder from the connection callback to this waiting thread;
        // offer drops a second connect instead of blocking.
        final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<IBinder>(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binders.offer(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        try {
            if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                // After ten seconds poll gives null, so nothing is read and both fields keep their
                // values.
                IBinder binder = binders.poll(10, TimeUnit.SECONDS);
                if (binder != null) {
                    // The id stays in a local until the second call also succeeds, so a failure
                    // cannot leave only the id set.
                    String id = (String) call(binder, 1);
                    limitAdTracking = (Boolean) call(binder, 2);
                    advertisingId = id;
                }
            }
        } catch (Exception e) {
            advertisingId = null;
            limitAdTracking = null;
            SensorUtils.logException("YSSensAdProvider.load", e);
        } finally {
            try {
                // Runs even when bindService returned false; the exception that may follow is
                // ignored.
                context.unbindService(connection);
            } catch (Exception e) {
                // was not bound
            }
        }
    }

    /** Calls the service: 1 is getId(), 2 is isLimitAdTrackingEnabled(true). */
    private static Object call(IBinder binder, int code) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The service checks this token before it reads any argument.
            data.writeInterfaceToken(SERVICE_INTERFACE);
            if (code == 2) {
                // Writes the true argument of isLimitAdTrackingEnabled as the int 1.
                data.writeInt(1);
            }
            binder.transact(code, data, reply, 0);
            // A remote exception is rethrown here, and load's catch turns it into null fields.
            reply.readException();
            return code == 1 ? reply.readString() : Boolean.valueOf(reply.readInt() != 0);
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    String getAdvertisingId() {
        return advertisingId;
    }

    Boolean isLimitAdTracking() {
        return limitAdTracking;
    }
}
