/*
 * Stands in for the AIDL listener of the app-support service (a device service of the vendor's
 * set-top boxes): told when the app's view changes, e.g. to picture in picture.
 */
package com.sky.cherry.appsupport;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ICherryAppSupportViewListener extends IInterface {
    void onViewChanged(String appName, Coordinates coordinates) throws RemoteException;

    abstract class Stub extends Binder implements ICherryAppSupportViewListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
