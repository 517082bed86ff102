/* Stands in for React Native's NativeModule: a module JavaScript calls by its name. */
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
