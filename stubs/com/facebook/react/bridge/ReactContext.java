/*
 * Stands in for React Native's ReactContext: the context the modules share, with the host's
 * current activity, the listeners of its activity results and the JavaScript side that JS modules
 * call into. The host (a React Native activity and its JS runtime) drives the methods marked so.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
    private final List<ActivityEventListener> mActivityEventListeners = new CopyOnWriteArrayList<>();
    private Activity mCurrentActivity;
    private InvocationHandler mJavaScript;

    public ReactContext(Context base) {
        super(base);
    }

    /** The host's side: JavaScript runs, and each call made on a JS module goes to javaScript. */
    public void initializeWithInstance(InvocationHandler javaScript) {
        mJavaScript = javaScript;
    }

    public boolean hasActiveCatalystInstance() {
        return mJavaScript != null;
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        if (mJavaScript == null) {
            throw new IllegalStateException("JavaScript is not running");
        }
        return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[]{jsInterface}, mJavaScript));
    }

    /** The host's side: activity is in the foreground. */
    public void onHostResume(Activity activity) {
        mCurrentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        mActivityEventListeners.add(listener);
    }

    /** The host's side: an activity started for a result has returned it. */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : mActivityEventListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    /** Starts the activity from the current one; its result comes back through onActivityResult. */
    public boolean startActivityForResult(Intent intent, int code, Bundle bundle) {
        getCurrentActivity().startActivityForResult(intent, code, bundle);
        return true;
    }
}
