/*
 * Every level has a form that takes a Throwable, but error has only that form, so each error line
 * is logged with an exception.
 */
package com.syvavel.androidsdk.utils;

/**
 * Where the SDK's utilities write their log lines.
 */
public interface Logger {

    void d(String tag, String message);

    void d(String tag, String message, Throwable e);

    void i(String tag, String message);

    void i(String tag, String message, Throwable e);

    void w(String tag, String message);

    void w(String tag, String message, Throwable e);

    void e(String tag, String message, Throwable e);
}
