/*
 * Stands in for the AIDL interface of the app-support service, a device service of the vendor's
 * set-top boxes: an app registers a listener of its view changes (full screen, picture in
 * picture). Here the service runs in the app's process, so Stub.asInterface hands back the
 * service's own binder.
 */
package com.sky.cherry.appsupport;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ICherryAppSupport extends IInterface {
    void registerDeviceViewListener(ICherryAppSupportViewListener listener) throws RemoteException;

    abstract class Stub extends Binder implements ICherryAppSupport {
        private static final String DESCRIPTOR = "com.sky.cherry.appsupport.ICherryAppSupport";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ICherryAppSupport asInterface(IBinder obj) {
            return obj == null ? null : (ICherryAppSupport) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
