package com.syvavel.androidsdk.utils;

/**
 * Where VideoUtils writes its log lines; callers forward them to their own logger.
 */
public interface Logger {
    void d(String tag, String message);

    void d(String tag, String message, Throwable throwable);

    void i(String tag, String message);

    void i(String tag, String message, Throwable throwable);

    void w(String tag, String message);

    void w(String tag, String message, Throwable throwable);

    void e(String tag, String message, Throwable throwable);
}
