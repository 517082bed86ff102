/*
 * Stands in for the Parcelable that the app-support service (a device service of the vendor's
 * set-top boxes) passes with a view change: the new view type, e.g. "PIP" or "FULLSCREEN".
 */
package com.sky.cherry.appsupport;

import android.os.Parcel;
import android.os.Parcelable;

public class Coordinates implements Parcelable {
    public String newViewType;

    public Coordinates(String newViewType) {
        this.newViewType = newViewType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(newViewType);
    }
}
