/*
 * Bridges JavaScript to a separate playback activity. playGame turns a config map into an intent,
 * stores the callback and launches the activity for a result. The listener registered in the
 * constructor answers that callback when the activity returns. The callback field is the only
 * state shared between the launch and the result.
 */
package com.syvavel.app.gstplayer;

import android.app.Activity;
import android.content.Intent;

import com.syvavel.app.logger.AppLogger;
import com.syvavel.gstplayer.webrtc.PlayActivity;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

public class GstPlayerModule extends ReactContextBaseJavaModule {

    private static final String TAG = "GstPlayerModule";

    private Callback mCallback;
    /**
     * Registered in the constructor, so it hears results for every activity the React context
     * launches; only request code 668, the code playGame uses, is answered. The status is set to
     * -1 whatever resultCode was, and the activity's error_code extra is reported under the key
     * error_cause.
     */
    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {

        @Override
        public void onActivityResult(Activity activity, final int requestCode, int resultCode, Intent intent) {
            AppLogger.d(TAG,"Activity callback "+requestCode+" "+resultCode);
            if(requestCode == 668) {
                WritableMap map = Arguments.createMap();
                map.putInt("status", -1);
                if(intent != null) {
                    String cause = intent.getStringExtra("error_code");
                    if(cause != null) map.putString("error_cause", cause);
                    String message = intent.getStringExtra("error_message");
                    if(message != null) map.putString("error_message", message);
                }
                mCallback.invoke(map);
            }
        }

    };

    public GstPlayerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        reactContext.addActivityEventListener(mActivityEventListener);
    }

    @ReactMethod
    public void playGame(ReadableMap configMap, Callback callback) {

        String gameId = configMap.getString("gameId");
        String endpoint = configMap.getString("endpoint");
        if (endpoint == null) {
            endpoint = "https://api.cloudplay.example/api";
        }
        String env;
        // matches tests the whole string, so the leading and trailing .* turn each test into a
        // substring check. The first hit wins in this order: an endpoint containing dev-api gives
        // dev, and one with none of the three markers gives prod.
        if (endpoint.matches(".*staging-api.*")) {
            env = "staging";
        } else if (endpoint.matches(".*dev-api.*")){
            env = "dev";
        } else if (endpoint.matches(".*integration-api.*")){
            env = "integration";
        } else {
            env = "prod";
        }
        String accessToken = configMap.getString("accessToken");

        ReactContext reactContext = getReactApplicationContext();
        Intent intent = new Intent(reactContext, PlayActivity.class);
        intent.putExtra("token", accessToken);
        intent.putExtra("gameId", gameId);
        intent.putExtra("env", env);

        // Stored before the launch so the result listener can find it; a second call before the
        // first returns replaces it.
        mCallback = callback;

        reactContext.startActivityForResult(intent, 668, null);
    }

    @ReactMethod
    public void getPlayerVersion(Promise promise) {
        promise.resolve("1.4.5");
    }

    @Override
    public String getName() {
        return "GstPlayerModule";
    }
}
