package com.syvavel.app.utils;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells listeners when the soft keyboard shows or hides: on each layout of the root view, the
 * keyboard counts as shown while it hides more than a quarter of the root view's height.
 */
public class KeyboardUtils implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface SoftKeyboardToggleListener {
        void onToggleSoftKeyboard(boolean isVisible);
    }

    private static final Map<SoftKeyboardToggleListener, KeyboardUtils> sListeners = new HashMap<>();

    private final View mRootView;
    private final SoftKeyboardToggleListener mListener;
    private boolean mVisible = false;

    private KeyboardUtils(View rootView, SoftKeyboardToggleListener listener) {
        mRootView = rootView;
        mListener = listener;
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        mRootView.getWindowVisibleDisplayFrame(visible);
        boolean shown = mRootView.getHeight() - visible.height() > mRootView.getHeight() / 4;
        // Only changes are told, starting from a hidden keyboard.
        if (shown != mVisible) {
            mVisible = shown;
            mListener.onToggleSoftKeyboard(shown);
        }
    }

    public static void addKeyboardToggleListener(View rootView, SoftKeyboardToggleListener listener) {
        removeKeyboardToggleListener(listener);
        sListeners.put(listener, new KeyboardUtils(rootView, listener));
    }

    public static void removeKeyboardToggleListener(SoftKeyboardToggleListener listener) {
        KeyboardUtils keyboardUtils = sListeners.remove(listener);
        if (keyboardUtils != null) {
            keyboardUtils.mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardUtils);
        }
    }
}
