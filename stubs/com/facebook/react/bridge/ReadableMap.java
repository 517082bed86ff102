/* Stands in for React Native's ReadableMap: a JavaScript object handed to Java. */
package com.facebook.react.bridge;

import java.util.Iterator;
import java.util.Map;

public interface ReadableMap {
    /** The string under name, or null when the object has no such key. */
    String getString(String name);

    Iterator<Map.Entry<String, Object>> getEntryIterator();
}
