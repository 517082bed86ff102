/*
 * Stands in for React Native's WritableNativeMap, which keeps its entries in native memory: here
 * a plain ordered map.
 */
package com.facebook.react.bridge;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class WritableNativeMap implements WritableMap {
    private final Map<String, Object> mMap = new LinkedHashMap<>();

    @Override
    public String getString(String name) {
        return (String) mMap.get(name);
    }

    @Override
    public Iterator<Map.Entry<String, Object>> getEntryIterator() {
        return mMap.entrySet().iterator();
    }

    @Override
    public void putBoolean(String key, boolean value) {
        mMap.put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        mMap.put(key, value);
    }

    @Override
    public void putString(String key, String value) {
        mMap.put(key, value);
    }

    /** The host's side: what JavaScript passes as an object (values as JSON gives them). */
    void putAll(Map<String, Object> values) {
        mMap.putAll(values);
    }

    @Override
    public String toString() {
        return mMap.toString();
    }
}
