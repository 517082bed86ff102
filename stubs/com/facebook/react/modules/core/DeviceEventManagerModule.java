/* Stands in for React Native's DeviceEventManagerModule: its JavaScript emitter of device events. */
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    /** JavaScript's DeviceEventEmitter, reached through ReactContext.getJSModule. */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
