/*
 * Sets up Datadog logging behind static methods and registers with React Native under the name in
 * TAG. init must run before setUser, because setUser uses the client logger without a null check.
 * init sets up the SDK for the EU1 site with consent granted, enables logs and builds that client
 * logger. The player logger is public and may be null, so setUser and setStreamId test it first.
 * The user id and environment are kept in static fields for the getters.
 */
package com.syvavel.app.datadog;

import android.content.Context;
import android.util.Log;

import com.datadog.android.Datadog;
import com.datadog.android.DatadogSite;
import com.datadog.android.core.configuration.Configuration;
import com.datadog.android.log.Logger;
import com.datadog.android.log.Logs;
import com.datadog.android.log.LogsConfiguration;
import com.datadog.android.privacy.TrackingConsent;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.HashMap;
import java.util.Map;

public class DatadogModule extends ReactContextBaseJavaModule {
    public static final String TAG = "DatadogModule";

    public DatadogModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // React Native exposes the module to JavaScript under this name, which is also the log
        // tag.
        return TAG;
    }

    public static Logger fgClientLogger;
    public static Logger fgPlayerLogger;
    /**
     * Last value passed to setUser; null before any call and after setUser(null).
     */
    private static String mUserId;
    private static String mEnv;

    //Map react log level to android log level
    private static final Map<Integer, Integer> fgBNLogLevel2AndroidLogLevel = new HashMap<>();

    static {
        // Keys 0 to 4 run from error up to verbose; looking up any other key returns null.
        fgBNLogLevel2AndroidLogLevel.put(4, Log.VERBOSE);
        fgBNLogLevel2AndroidLogLevel.put(3, Log.DEBUG);
        fgBNLogLevel2AndroidLogLevel.put(2, Log.INFO);
        fgBNLogLevel2AndroidLogLevel.put(1, Log.WARN);
        fgBNLogLevel2AndroidLogLevel.put(0, Log.ERROR);
    }

    public static void init(Context app, String env, String clientToken) {
        Log.i(TAG, "init datadog "+clientToken+" "+env);
        mEnv = env;
        Datadog.initialize(
            app,
            new Configuration.Builder(
                clientToken,
                env,
                ""
            ).useSite(DatadogSite.EU1).build(),
            TrackingConsent.GRANTED
        );

        // Sets how much the SDK logs about itself to logcat, here DEBUG and above.
        Datadog.setVerbosity(Log.DEBUG);

        Logs.enable(
            new LogsConfiguration.Builder().build()
        );

        // Built with isPlayer false, so its entries are not echoed to logcat; the type and kind
        // attributes tag every entry it sends.
        fgClientLogger = newLoggerBuilder(false)
            .setRemoteLogThreshold(Log.INFO)
            .setName("client")
            .setService("AndroidClient")
            .build();
        fgClientLogger.addAttribute("type", "android-client");
        fgClientLogger.addAttribute("kind", "android-client");
    }

    public static void setUser(String userId) {
        if (userId == null) {
            if (fgPlayerLogger != null) {
                fgPlayerLogger.removeAttribute("user");
            }
            fgClientLogger.removeAttribute("user");
        } else{
            if (fgPlayerLogger != null) {
                fgPlayerLogger.addAttribute("user", userId);
            }
            fgClientLogger.addAttribute("user", userId);
        }
        // Stored after the attributes change, so getUserId matches what the loggers carry.
        mUserId = userId;
    }

    /**
     * Shared setup for both kinds of logger: isPlayer only turns logcat output on or off, and the
     * INFO threshold keeps DEBUG and VERBOSE entries from being sent.
     */
    public static Logger.Builder newLoggerBuilder(boolean isPlayer){
        return new Logger.Builder().
            setNetworkInfoEnabled(true).
            setLogcatLogsEnabled(isPlayer).
            setRemoteLogThreshold(Log.INFO).
            setBundleWithTraceEnabled(true);
    }
    /**
     * Player-style logger with logcat output; the result is returned to the caller, not stored in
     * fgPlayerLogger.
     */
    public static Logger newLogger(String name) {
        return newLoggerBuilder(true)
            .setName(name)
            .build();
    }


    public static String getUserId() {
        return mUserId;
    }

    public static String getEnv() {
        return mEnv;
    }

    /**
     * The stream the player's logs are about, as their "stream.id"; null removes it.
     */
    public static void setStreamId(String streamId) {
        // A stream id given while no player logger exists is not kept for later.
        if (fgPlayerLogger == null) {
            return;
        }
        if (streamId == null) {
            fgPlayerLogger.removeAttribute("stream.id");
        } else {
            fgPlayerLogger.addAttribute("stream.id", streamId);
        }
    }
}
