/* Stands in for React Native's ViewManager: makes the native views of one JavaScript component. */
package com.facebook.react.uimanager;

import android.view.View;

public abstract class ViewManager<T extends View> {
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    protected void addEventEmitters(ThemedReactContext reactContext, T view) {
    }

    /** The host's side: JavaScript rendered the component; reactTag becomes the view's id. */
    public T createView(int reactTag, ThemedReactContext reactContext) {
        T view = createViewInstance(reactContext);
        view.setId(reactTag);
        addEventEmitters(reactContext, view);
        return view;
    }
}
