/*
 * Forwards log calls to the Datadog foreground player logger and attaches the caller's tag as one
 * attribute under the key "tag". Every method first checks that the logger exists, so calls made
 * before it is set up are dropped silently. Nothing is written to logcat. Each of the five levels
 * has two overloads, one with a throwable and one without.
 */
package com.syvavel.app.modules.play;

import com.syvavel.app.datadog.DatadogModule;

import java.util.Collections;

public class StreamLogger {
    /**
     * Attribute key that carries the caller's tag on every forwarded entry.
     */
    public static final String DD_TAG = "tag";

    public static void i(String tag, String message) {
        if (DatadogModule.fgPlayerLogger != null) {
            // The overloads without a throwable pass null in its place. Each call builds a fresh
            // one-entry immutable map.
            DatadogModule.fgPlayerLogger.i(message, null, Collections.singletonMap(DD_TAG, tag));
        }
    }

    public static void i(String tag, String message, Throwable throwable) {
        if (DatadogModule.fgPlayerLogger != null) {
            DatadogModule.fgPlayerLogger.i(message, throwable, Collections.singletonMap(DD_TAG, tag));
        }
    }

    public static void e(String tag, String message, Throwable throwable) {
        if (DatadogModule.fgPlayerLogger != null) {
            DatadogModule.fgPlayerLogger.e(message, throwable, Collections.singletonMap(DD_TAG, tag));
        }
    }

    public static void e(String tag, String message) {
        if (DatadogModule.fgPlayerLogger != null) {
            DatadogModule.fgPlayerLogger.e(message, null, Collections.singletonMap(DD_TAG, tag));
        }
    }

    public static void d(String tag, String message, Throwable throwable) {
        if (DatadogModule.fgPlayerLogger != null) {
            DatadogModule.fgPlayerLogger.d(message, throwable, Collections.singletonMap(DD_TAG, tag));
        }
    }

    public static void d(String tag, String message) {
        if (DatadogModule.fgPlayerLogger != null) {
            DatadogModule.fgPlayerLogger.d(message, null, Collections.singletonMap(DD_TAG, tag));
        }
    }

    public static void v(String tag, String message) {
        if (DatadogModule.fgPlayerLogger != null) {
            DatadogModule.fgPlayerLogger.v(message, null, Collections.singletonMap(DD_TAG, tag));
        }
    }

    public static void v(String tag, String message, Throwable throwable) {
        if (DatadogModule.fgPlayerLogger != null) {
            DatadogModule.fgPlayerLogger.v(message, throwable, Collections.singletonMap(DD_TAG, tag));
        }
    }

    public static void w(String tag, String message) {
        if (DatadogModule.fgPlayerLogger != null) {
            DatadogModule.fgPlayerLogger.w(message, null, Collections.singletonMap(DD_TAG, tag));
        }
    }

    public static void w(String tag, String message, Throwable throwable) {
        if (DatadogModule.fgPlayerLogger != null) {
            DatadogModule.fgPlayerLogger.w(message, throwable, Collections.singletonMap(DD_TAG, tag));
        }
    }
}
