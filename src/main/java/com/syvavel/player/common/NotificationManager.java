/*
 * Holds one StreamStartedNotification for the whole process. streamStarted passes a stream value
 * into it, and observers reach that same instance through the getter.
 */
package com.syvavel.player.common;

import com.syvavel.player.common.notifications.StreamStartedNotification;

public class NotificationManager {

    /**
     * The live data used to notify stream has been triggered
     */
    private final static StreamStartedNotification mSetStreamStartedNotificationLiveData
            = new StreamStartedNotification();

    public static void streamStarted(String stream) {
        mSetStreamStartedNotificationLiveData.setStream(stream);
    }

    public static StreamStartedNotification getStreamStartedNotificationLiveData() {
        return mSetStreamStartedNotificationLiveData;
    }
}
