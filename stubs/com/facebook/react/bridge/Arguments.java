/* Stands in for React Native's Arguments: makes the maps passed between Java and JavaScript. */
package com.facebook.react.bridge;

import java.util.Map;

public class Arguments {
    public static WritableMap createMap() {
        return new WritableNativeMap();
    }

    /** A JavaScript object as the host passes it to a module method. */
    public static WritableNativeMap makeNativeMap(Map<String, Object> objects) {
        WritableNativeMap map = new WritableNativeMap();
        map.putAll(objects);
        return map;
    }
}
