/*
 * Launches the native game player from JavaScript, relays its outcome and then lets JavaScript
 * steer the running player. playGame deserializes the game and stream, packs them into the intent
 * with translations, a metrics endpoint and a log level, and launches the player for a result; the
 * listener registered in the constructor answers the stored callback. The inactivity methods start
 * a countdown service and wait for its local broadcast. The remaining methods reach the player
 * through getPlayerInt, which finds it only while the current activity is a GamePlayActivity.
 */
package com.syvavel.app.modules.play;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syvavel.androidsdk.om.Game;
import com.syvavel.androidsdk.om.Stream;
import com.syvavel.app.datadog.DatadogModule;
import com.syvavel.player.GamePlayActivity;
import com.syvavel.player.StopReason;
import com.syvavel.player.common.Logger;
import com.syvavel.player.playerDependencies.PlayerInt;
import com.syvavel.services.UserInactiveService;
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
import com.google.gson.Gson;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class GamePlayModule extends ReactContextBaseJavaModule {

    private static final String TAG = "GamePlayModule";

    private Callback mCallback;
    private BroadcastReceiver mUserInactiveBroadcastReceiver;
    private Intent mUserInactiveIntent;

    /**
     * Answers only request code 666, the one playGame launches with. Result codes 2 and the
     * user-inactive stop code are both reported as -1, and any other code passes through
     * unchanged. The error_cause and error_message extras are copied when present.
     */
    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {

        @Override
        public void onActivityResult(Activity activity, final int requestCode, int resultCode, Intent intent) {
            if(requestCode == 666) {
                WritableMap map = Arguments.createMap();
                if(resultCode == 2 || resultCode == StopReason.USER_INACTIVE.integerCode) {
                    resultCode = -1;
                }
                map.putInt("status", resultCode);
                if(intent != null) {
                    String cause = intent.getStringExtra("error_cause");
                    if(cause != null) map.putString("error_cause", cause);
                    String message = intent.getStringExtra("error_message");
                    if(message != null) map.putString("error_message", message);
                }
                mCallback.invoke(map);
            }
        }

    };

    public GamePlayModule(ReactApplicationContext reactContext) {
        super(reactContext);
        reactContext.addActivityEventListener(mActivityEventListener);
    }

    @ReactMethod
    public void playGame(ReadableMap configMap, Callback callback) {

        String jsonGame = configMap.getString("game");
        String jsonStream = configMap.getString("stream");
        String logLevel = configMap.getString("logLevel");
        String theme = configMap.getString("theme");
        String endpoint = configMap.getString("endpoint");
        if (endpoint == null) {
            endpoint = "https://api.cloudplay.example/api";
        }
        String accessToken = configMap.getString("accessToken");

        // Collects every config entry whose key starts with i18n_ and drops the five-character
        // prefix, so i18n_quit with value Quit becomes quit mapped to Quit. The cast means these
        // values must be strings.
        Iterator<Map.Entry<String, Object>> iterator = configMap.getEntryIterator();
        Map<String, String> i18n = new HashMap<>();
        while(iterator.hasNext()){
            Map.Entry<String, Object> entry = iterator.next();
            if (entry.getKey().startsWith("i18n_")) {
                i18n.put(entry.getKey().substring(5), (String)entry.getValue());
            }
        }

        ReactContext reactContext = getReactApplicationContext();

        // Gson maps the JSON strings to Game and Stream; the stream's id is used further down for
        // the logger.
        Game game = new Gson().fromJson(jsonGame, Game.class);
        Stream stream = new Gson().fromJson(jsonStream, Stream.class);
        Intent intent = new Intent(reactContext.getCurrentActivity(), GamePlayActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("theme", theme);
        bundle.putString("Game", jsonGame);
        bundle.putString("GameId", jsonStream);
        bundle.putSerializable("playerFragment", new PlayerFragmentsHandler(game, i18n));
        String endpointMetrics;
        // The substring checks run in this order, so an endpoint containing both staging and dev
        // picks the staging metrics server. Any other endpoint, including the default, uses the
        // production one.
        if(endpoint.contains("staging")) {
            endpointMetrics = "https://staging-metrics.cloudplay.example/api/v1";
        } else if(endpoint.contains("dev")) {
            endpointMetrics = "https://dev-metrics.cloudplay.example/api/v1";
        } else {
            endpointMetrics = "https://metrics2.cloudplay.example";
        }
        // The config may name the metrics server itself (a local one in the runs).
        if(configMap.getString("metricsEndpoint") != null) endpointMetrics = configMap.getString("metricsEndpoint");
        bundle.putSerializable("playerEvents", new PlayerEventsHandler(endpoint, accessToken, stream, endpointMetrics));
        bundle.putBoolean("remoteStream", false);
        
        // Unknown or missing levels fall back to info: null and verbose both give LOG_LEVEL_INFO.
        int logLevelInt;
        if("trace".equals(logLevel)) {
            logLevelInt = Logger.LOG_LEVEL_VERBOSE;
        } else if("debug".equals(logLevel)) {
            logLevelInt = Logger.LOG_LEVEL_DEBUG;
        } else if("warn".equals(logLevel)) {
            logLevelInt = Logger.LOG_LEVEL_WARN;
        } else if("error".equals(logLevel)) {
            logLevelInt = Logger.LOG_LEVEL_ERROR;
        } else {
            logLevelInt = Logger.LOG_LEVEL_INFO;
        }
        bundle.putInt("logLevel", logLevelInt);
        intent.putExtras(bundle);

        // Stored before the launch so the result listener can reach it; a later playGame replaces
        // it.
        mCallback = callback;

        // Init a Datadog Logger instance for the native player
        DatadogModule.fgPlayerLogger = DatadogModule.newLoggerBuilder(true).setName("player").build();
        // The player logger is a static field, so each launch replaces the logger the player uses
        // and tags it with the current user, env and stream id.
        DatadogModule.fgPlayerLogger.addAttribute("type", "android-player");
        DatadogModule.fgPlayerLogger.addAttribute("kind", "android-player");
        DatadogModule.fgPlayerLogger.addAttribute("user", DatadogModule.getUserId());
        DatadogModule.fgPlayerLogger.addAttribute("env", DatadogModule.getEnv());
        DatadogModule.setStreamId(stream.getId());
        
        reactContext.startActivityForResult(intent, 666, null);
    }

    @ReactMethod
    public void startAppInactiveCancelPlayService(final String streamId, final Promise callback) {

        final ReactContext reactContext = getReactApplicationContext();

        // The intent is kept so stopAppInactiveCancelPlayService can stop the same service.
        mUserInactiveIntent = new Intent(reactContext, UserInactiveService.class);

        Log.i(TAG, "Schedule kill timer");
        // The due date is now plus 90 seconds, passed as epoch milliseconds in DUE_DATE together
        // with the stream id.
        Calendar cal = GregorianCalendar.getInstance();
        cal.add(Calendar.SECOND, 90);
        mUserInactiveIntent.putExtra("DUE_DATE", cal.getTimeInMillis());
        mUserInactiveIntent.putExtra("STREAM_ID", streamId);
        reactContext.startService(mUserInactiveIntent);

        // Only one receiver is kept. A previous one is unregistered before it is replaced, so an
        // earlier call's promise no longer hears broadcasts.
        if (mUserInactiveBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(reactContext).unregisterReceiver(mUserInactiveBroadcastReceiver);
        }
        mUserInactiveBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                String streamReceiver = intent.getStringExtra("STREAM_ID");
                // KILL_STREAM broadcasts for other streams are ignored; a match resolves the
                // promise with UserInactive.
                if (streamId.equals(streamReceiver)) {
                    Log.i(TAG, "App in background for to long...");
                    callback.resolve("UserInactive");
                }
            }
        };


        LocalBroadcastManager.getInstance(reactContext).registerReceiver(mUserInactiveBroadcastReceiver, new IntentFilter("KILL_STREAM"));
    }

    @ReactMethod
    public void stopAppInactiveCancelPlayService() {

        ReactContext reactContext = getReactApplicationContext();

        Log.i(TAG, "Stop inactive app check service");

        // Each field is cleared after use, so a repeated stop, or a stop with nothing started,
        // does nothing.
        if (mUserInactiveIntent != null) {
            reactContext.stopService(mUserInactiveIntent);
            mUserInactiveIntent = null;
        }

        if (mUserInactiveBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(reactContext).unregisterReceiver(mUserInactiveBroadcastReceiver);
            mUserInactiveBroadcastReceiver = null;
        }

    }
    private Timer mKillTimer;

    /**
     * Returns null when there is no current activity, or when the current activity is not the
     * player; the failed cast is swallowed.
     */
    private PlayerInt getPlayerInt(){
        try {
            GamePlayActivity activity = (GamePlayActivity) getReactApplicationContext().getCurrentActivity();
            if (activity != null) {
                return activity.getPlayerInt();
            }
        }
        catch(ClassCastException e)
        {

        }
        return null;
    }

    @ReactMethod
    public void scheduleKill(int delay) {

        // Cancelling the previous timer keeps only the latest schedule. Calling scheduleKill(5000)
        // and then scheduleKill(10000) leaves one kill, about ten seconds after the second call.
        if(mKillTimer != null) {
            mKillTimer.cancel();
        }

        mKillTimer = new Timer();
        mKillTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer's own thread and looks the player up when it fires, so nothing
                // happens if the player is no longer the current activity.
                PlayerInt playerInt = getPlayerInt();
                if(playerInt != null){
                    playerInt.userLeaveGame();
                }
            }
        },
        delay);

    }

    @ReactMethod
    public void closeFragment() {

        // closeFragment and inactiveUserReturn forward to the player only while it is the current
        // activity; otherwise they do nothing.
        PlayerInt playerInt = getPlayerInt();
        if(playerInt != null){
            playerInt.closeFragment();
        }
    }


    @ReactMethod
    public void exitGame() {

        // The pending kill is cancelled first so it cannot fire after this immediate exit.
        if (mKillTimer != null) {
            mKillTimer.cancel();
        }

        PlayerInt playerInt = getPlayerInt();
        if (playerInt != null) {
            playerInt.userLeaveGame();
        }
    }


    @ReactMethod
    public void inactiveUserReturn() {
        PlayerInt playerInt = getPlayerInt();
        if (playerInt != null) {
            playerInt.inactiveUserReturn();
        }
    }

    @Override
    public String getName() {
        return "GamePlayModule";
    }
}
