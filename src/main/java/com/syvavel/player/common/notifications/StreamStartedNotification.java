/*
 * Broadcasts each started stream's string to lifecycle-aware observers.
 */
package com.syvavel.player.common.notifications;

import androidx.lifecycle.LiveData;

public class StreamStartedNotification extends LiveData<String> {
    public void setStream(String stream) {
        // Callable from any thread; observers receive it on the main thread.
        postValue(stream);
    }
}
