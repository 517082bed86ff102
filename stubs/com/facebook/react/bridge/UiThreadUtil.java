/* Stands in for React Native's UiThreadUtil: runs work on the main (UI) thread. */
package com.facebook.react.bridge;

import android.os.Handler;
import android.os.Looper;

public class UiThreadUtil {
    /** Queues the runnable on the main looper, as a module method runs off the UI thread. */
    public static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
