/*
 * Lets JavaScript switch the current activity's system bars between immersive full screen and
 * normal, read whether the bars are hidden, and be told when that changes. setImmersive and
 * getImmersive do their window work on the UI thread and settle their promise there. init must be
 * called once an activity exists, to attach the visibility listener that emits
 * IMMERSIVE_STATE_CHANGED. setImmersive and that listener both record the latest state in
 * mImmersive.
 */
package com.syvavel.app.modules;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.syvavel.app.logger.AppLogger;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.IllegalViewOperationException;

public class ImmersiveModule extends ReactContextBaseJavaModule{
    private final ReactApplicationContext mContext;
    private static final String TAG = "ImmersiveModule";

    private final static String ERROR_NO_ACTIVITY = "E_NO_ACTIVITY";
    private final static String ERROR_NO_ACTIVITY_MESSAGE = "Tried to set immersive while not attached to an Activity";
    /**
     * Combines the layout flags, which keep content laid out as if the bars were gone, with the
     * hide flags and sticky immersive, so bars revealed by a swipe hide again on their own.
     */
    private final static int UI_FLAG_IMMERSIVE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION  |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN;

    /** The flags that hide the bars, which getImmersive and the listener read. */
    private final static int HIDE_FLAGS = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;

    /**
     * Last known immersive state, written by setImmersive on success and by the listener installed
     * in init.
     */
    private boolean mImmersive = false;

    public ImmersiveModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.mContext = reactContext;
        Log.d(TAG, "XXX"+reactContext.getCurrentActivity());

    }

    @ReactMethod
    public void setImmersive(final boolean isOn, final Promise promise) {

        try {
            // Window and decor view calls must run on the UI thread. The promise is settled inside
            // the posted runnable, so the method returns before the work is done.
            UiThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Activity activity = getCurrentActivity();
                    if (activity != null) {
                        Window window = activity.getWindow();
                        View decorView = window.getDecorView();
                        if (isOn) {
                            decorView.setSystemUiVisibility(UI_FLAG_IMMERSIVE);
                            // The window flag is set together with the view flags so the status
                            // bar is also hidden at the window level.
                            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        } else {
                            // Turning off clears every system UI flag at once, not only the ones
                            // set above, and drops the window's fullscreen flag.
                            decorView.setSystemUiVisibility(0);
                            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        }
                        // Recorded only when an activity existed. Without one the call does
                        // nothing and is rejected.
                        mImmersive = isOn;
                        // Settled once done, or JavaScript's await would never return.
                        promise.resolve(null);
                    } else {
                        promise.reject(ERROR_NO_ACTIVITY, ERROR_NO_ACTIVITY_MESSAGE);
                    }
                }
            });
        } catch (IllegalViewOperationException e) {
            WritableMap map = Arguments.createMap();
            map.putBoolean("success", false);
            promise.reject("error", e);
        }

    }

    @ReactMethod
    public void getImmersive(final Promise res) {
        // The activity is fetched on the calling thread and captured, so a missing activity is
        // rejected at once without posting to the UI thread.
        final Activity activity = getCurrentActivity();
        if (activity == null) {
            res.reject(ERROR_NO_ACTIVITY, ERROR_NO_ACTIVITY_MESSAGE);
            return;
        }

        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Window window = activity.getWindow();
                View mDecorView = window.getDecorView();
                int visibility = mDecorView.getSystemUiVisibility();
                // The mask contains both hide flags, so intersecting it with HIDE_FLAGS leaves
                // just those two. A visibility of LAYOUT_STABLE | HIDE_NAVIGATION gives a nonzero
                // result and immersive true; LAYOUT_STABLE alone gives zero and false.
                int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_IMMERSIVE |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_FULLSCREEN;

                // Only the hide flags tell: once the user reveals the bars, the system clears them
                // and leaves the layout flags.
                boolean immersive = (visibility & flags & HIDE_FLAGS) != 0;
                WritableMap map = Arguments.createMap();
                map.putBoolean("immersive", immersive);
                // Resolves with a map holding one boolean under immersive, not with a bare
                // boolean.
                res.resolve(map);
            }
        });
    }

    /**
     * Without an activity this only logs and returns, so no listener is attached and no change
     * events are emitted until init runs again while an activity is present.
     */
    @ReactMethod
    public void init() {
        AppLogger.d(TAG, "Init");
        final Activity activity = getCurrentActivity();
        if (activity == null) {
            AppLogger.e(TAG, "Tried to set immersive while not attached to an Activity");
            return;
        }

        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Window window = activity.getWindow();
                View mDecorView = window.getDecorView();
                // A view holds one such listener, so calling init again replaces the earlier
                // listener rather than adding a second.
                mDecorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_IMMERSIVE |
                                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                                View.SYSTEM_UI_FLAG_FULLSCREEN;

                        boolean immersive = (visibility & flags & HIDE_FLAGS) != 0;
                        AppLogger.d(TAG, "onSystemUiVisibilityChange "+immersive);

                        // Events are sent only while the JavaScript side is running; the state is
                        // still recorded below either way.
                        if (mContext != null && mContext.hasActiveCatalystInstance()) {
                            AppLogger.d(TAG,"Dispatch to device event");
                            DeviceEventManagerModule.RCTDeviceEventEmitter jsModule = mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
                            WritableMap payload = new WritableNativeMap();
                            payload.putBoolean("immersive", immersive);
                            jsModule.emit("IMMERSIVE_STATE_CHANGED", payload);
                        }

                        mImmersive = immersive;
                    }
                });
            }
        });
    }

    /**
     * @return the name of this module. This will be the name used to {@code require()} this module
     * from javascript.
     */
    @Override
    public String getName() {
        return "ImmersiveModule";
    }
}
