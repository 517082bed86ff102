/* Stands in for React Native's view Event: a named event of the view with a tag, with its data. */
package com.facebook.react.uimanager.events;

import com.facebook.react.bridge.WritableMap;

public class Event {
    private final int mViewTag;
    private final String mEventName;
    private final WritableMap mEventData;

    public Event(int viewTag, String eventName, WritableMap eventData) {
        mViewTag = viewTag;
        mEventName = eventName;
        mEventData = eventData;
    }

    /** Hands the event to JavaScript. */
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        rctEventEmitter.receiveEvent(mViewTag, mEventName, mEventData);
    }
}
