/*
 * Stands in for React Native's ThemedReactContext: the context of the views of one surface, over
 * the activity's (themed) context.
 */
package com.facebook.react.uimanager;

import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

public class ThemedReactContext extends ReactContext {
    private final ReactApplicationContext mReactApplicationContext;
    private final String mModuleName;
    private final int mSurfaceId;

    public ThemedReactContext(ReactApplicationContext reactApplicationContext, Context base, String moduleName, int surfaceId) {
        super(base);
        mReactApplicationContext = reactApplicationContext;
        mModuleName = moduleName;
        mSurfaceId = surfaceId;
    }

    public ReactApplicationContext getReactApplicationContext() {
        return mReactApplicationContext;
    }

    public String getModuleName() {
        return mModuleName;
    }

    public int getSurfaceId() {
        return mSurfaceId;
    }
}
