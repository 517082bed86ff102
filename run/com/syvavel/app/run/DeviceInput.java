package com.syvavel.app.run;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.InputEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputManagerGlobal;
import org.robolectric.shadows.ShadowUiAutomation;

/**
 * The device's input dispatcher, which Robolectric leaves out: an event an app injects
 * (Instrumentation.sendKeySync) goes to the window in front, as UiAutomation's events do.
 */
@Implements(className = "android.hardware.input.InputManagerGlobal", isInAndroidSdk = false, minSdk = Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
public class DeviceInput extends ShadowInputManagerGlobal {
    @Implementation
    protected boolean injectInputEvent(InputEvent event, int mode) {
        new Handler(Looper.getMainLooper()).post(() -> ShadowUiAutomation.injectInputEvent(event));
        return true;
    }
}
