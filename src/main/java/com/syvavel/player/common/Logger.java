/*
 * Central logging: each call writes to Android logcat and also goes to the shared Datadog logger,
 * with the tag as an attribute, once init has built that logger. Before init the remote send is
 * skipped by a null check, so logcat output still works. setLogLevel rebuilds the remote logger
 * with a new threshold and re-adds the stream id and env remembered by setStreamId and setEnv,
 * since a new logger starts without them. setStreamId and setEnv use the logger without a null
 * check, so init must come first.
 */
package com.syvavel.player.common;

import android.content.Context;
import android.util.Log;

import com.datadog.android.Datadog;
import com.datadog.android.DatadogSite;
import com.datadog.android.core.configuration.Configuration;
import com.datadog.android.log.Logs;
import com.datadog.android.log.LogsConfiguration;
import com.datadog.android.privacy.TrackingConsent;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Logger {
    public static final String TAG = "Logger";

    /**
     * Shared remote logger; setLogLevel replaces it with a newly built one.
     */
    private static com.datadog.android.log.Logger fgClientLogger;

    /**
     * Kept so setLogLevel can put these attributes back on a rebuilt logger.
     */
    private static String streamId;
    private static String env;

    /**
     * The player's own levels; the table below maps them to android.util.Log priorities.
     */
    public final static int LOG_LEVEL_VERBOSE = 0;
    public final static int LOG_LEVEL_DEBUG = 1;
    public final static int LOG_LEVEL_INFO = 2;
    public final static int LOG_LEVEL_WARN = 3;
    public final static int LOG_LEVEL_ERROR = 4;

    private final static Map<Integer, Integer> fgBNLogLevel2AndroidLogLevel = new HashMap<>();
    static {
        fgBNLogLevel2AndroidLogLevel.put(LOG_LEVEL_ERROR, Log.ERROR);
        fgBNLogLevel2AndroidLogLevel.put(LOG_LEVEL_WARN, Log.WARN);
        fgBNLogLevel2AndroidLogLevel.put(LOG_LEVEL_INFO, Log.INFO);
        fgBNLogLevel2AndroidLogLevel.put(LOG_LEVEL_DEBUG, Log.DEBUG);
        fgBNLogLevel2AndroidLogLevel.put(LOG_LEVEL_VERBOSE, Log.VERBOSE);
    }

    /**
     * Starts the Datadog SDK with tracking consent granted, turns on its logs feature, then builds
     * the shared logger with the INFO remote threshold from newLoggerBuilder.
     */
    public static void init(Context context) {
        Datadog.initialize(context, new Configuration.Builder(
                        "<DATADOG_CLIENT_TOKEN>",
                        "prod",
                        "")
                             .useSite(DatadogSite.EU1)
                             .build(),
                TrackingConsent.GRANTED);
        // Verbosity of the SDK's own diagnostics.
        Datadog.setVerbosity(Log.DEBUG);

        LogsConfiguration cfg = new LogsConfiguration.Builder().build();

        Logs.enable(cfg);

        // Logcat output is off here because every logging method below already writes to Log
        // itself.
        fgClientLogger = newLoggerBuilder(false)
                .setService("AndroidGooPlayer")
                .setName("android_player")
                .build();
        fgClientLogger.addAttribute("type", "android_player");
    }

    /**
     * init, then the remote log level (LOG_LEVEL_*).
     */
    public static void init(Context context, int logLevel) {
        init(context);
        setLogLevel(logLevel);
    }

    public static void setStreamId(final String streamId) {
        Log.d(TAG, "setStreamId " + streamId);
        // The same value goes under both "stream" and "stream.id".
        fgClientLogger.addAttribute("stream", streamId);
        fgClientLogger.addAttribute("stream.id", streamId);
        Logger.streamId = streamId;
    }

    public static void setEnv(final String env) {
        fgClientLogger.addAttribute("env", env);
        Logger.env = env;
    }

    /**
     * This value will use set the desired level as the new level at which we want remote logging
     * to be enabled.
     */
    public static void setLogLevel(final int desiredBNLogLevel) {
        i(TAG, "setLogLevel to " + desiredBNLogLevel);
        // E.g. LOG_LEVEL_WARN (3) maps to Log.WARN. An unknown level such as 7 maps to null and
        // leaves the current logger as it is, though the line above is still logged.
        Integer desiredLogLevel = fgBNLogLevel2AndroidLogLevel.get(desiredBNLogLevel);
        if (desiredLogLevel != null) {
            // Logs the Android priority, not the player level: LOG_LEVEL_WARN shows 5.
            d(TAG, "Current log level " + desiredLogLevel);
            fgClientLogger = newLoggerBuilder(false)
                    .setService("AndroidGooPlayer")
                    .setRemoteLogThreshold(desiredLogLevel)
                    .setName("android_player")
                    .build();
            fgClientLogger.addAttribute("type", "android_player");
            if (streamId != null) {
                fgClientLogger.addAttribute("stream", streamId);
                fgClientLogger.addAttribute("stream.id", streamId);
            }
            if (env != null) {
                fgClientLogger.addAttribute("env", env);
            }
        }
    }

    /**
     * Unlike the other entry points this is an instance method; it does the same as the static d.
     */
    public void debug(final String tag, final String msg) {
        debug(tag, msg, null);
    }

    public static void d(final String tag, final String msg) {
        debug(tag, msg, null);
    }

    public static void d(final String tag, final String msg, final Throwable c) {
        debug(tag, msg, c);
    }

    /**
     * Log.d accepts a null Throwable, so the two-argument forms pass null straight through. The
     * info, warn, error and verbose paths follow the same shape.
     */
    public static void debug(final String tag, final String msg, final Throwable c) {
        Log.d(tag, msg, c);
        if (fgClientLogger != null) {
            fgClientLogger.d(msg, c, Collections.singletonMap("tag", tag));
        }
    }

    public static void info(final String tag, final String msg) {
        info(tag, msg, null);
    }
    public static void i(final String tag, final String msg) {
        info(tag, msg, null);
    }

    public static void i(final String tag, final String msg, final Throwable c) {
        info(tag, msg, c);
    }

    public static void info(final String tag, final String msg, final Throwable c) {
        Log.i(tag, msg, c);
        if (fgClientLogger != null) {
            fgClientLogger.i(msg, c, Collections.singletonMap("tag", tag));
        }
    }


    public static void warn(final String tag, final String msg) {
        warn(tag, msg, null);
    }

    public static void w(final String tag, final String msg) {
        warn(tag, msg, null);
    }

    public static void w(final String tag, final String msg, final Throwable c) {
        warn(tag, msg, c);
    }

    public static void warn(final String tag, final String msg, final Throwable c) {
        Log.w(tag, msg, c);
        if (fgClientLogger != null) {
            fgClientLogger.w(msg, c, Collections.singletonMap("tag", tag));
        }
    }

    public static void e(final String tag, final String msg) {
        error(tag, msg, null);
    }

    public static void e(final String tag, final String msg, final Throwable c) {
        error(tag, msg, c);
    }

    public static void error(final String tag, final String msg) {
        error(tag, msg, null);
    }

    public static void error(final String tag, final String msg, final Throwable c) {
        Log.e(tag, msg, c);
        if (fgClientLogger != null) {
            fgClientLogger.e(msg, c, Collections.singletonMap("tag", tag));
        }
    }

    public static void v(final String tag, final String msg) {
        verbose(tag, msg, null);
    }

    public static void v(final String tag, final String msg, final Throwable c) {
        verbose(tag, msg, c);
    }

    public static void verbose(final String tag, final String msg) {
        verbose(tag, msg, null);
    }

    public static void verbose(final String tag, final String msg, final Throwable c) {
        Log.v(tag, msg, c);
        if (fgClientLogger != null) {
            fgClientLogger.v(msg, c, Collections.singletonMap("tag", tag));
        }
    }

    /**
     * The remote threshold is set to Log.INFO twice; the later call is the one that holds, and a
     * caller such as setLogLevel can replace it with its own setRemoteLogThreshold.
     */
    public static com.datadog.android.log.Logger.Builder newLoggerBuilder(final boolean logCatEnabled) {
        return new com.datadog.android.log.Logger.Builder()
                .setNetworkInfoEnabled(true)
                .setRemoteLogThreshold(Log.INFO)
                .setLogcatLogsEnabled(logCatEnabled)
                .setBundleWithTraceEnabled(false)
                .setRemoteLogThreshold(Log.INFO);
    }
}
