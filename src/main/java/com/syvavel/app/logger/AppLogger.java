/*
 * Sends every log call to Android's Log and, when it could be set up, to a logger object fetched
 * by reflection from a separate DatadogModule class; info, warn and error calls are also queued as
 * JSON lines for an HTTP log endpoint. init should run first: it stores the two credentials for
 * the HTTP sink and looks up one Method per level on the reflected logger. Any handle not found
 * stays null, and calls at that level skip the reflective sink. quickwitLog buffers entries under
 * a lock and ships each batch of ten on a new thread. setUser and setQuickwitStatus change the
 * user field and the on/off switch used by later entries.
 */
package com.syvavel.app.logger;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.gson.JsonObject;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

public class AppLogger {
    /**
     * Map key under which the caller's tag is passed to the reflected logger, whose methods take a
     * message, a throwable and a string map.
     */
    public static final String DD_TAG = "tag";
    public static final String TAG = "AppLogger";
    /**
     * Handles to the d, i, e, v and w methods of fieldValue's class, each taking a String, a
     * Throwable and a Map. Each stays null until init finds it.
     */
    private static Method mWarnLog;
    private static Method mVerboseLog;
    private static Method mDebugLog;
    private static Method mInfoLog;
    private static Method mErrorLog;
    private static Class<?> mDatadogModule;
    /**
     * Static field fgClientLogger read from the reflected module; fieldValue holds the logger
     * object that every level method is invoked on.
     */
    private static Field fgClientLogger;
    private static Object fieldValue;
    private static String userUuid;
    private static String quickwitAuth;
    private static String quickwitBlkAuth;
    /**
     * The HTTP sink is on by default and is switched by setQuickwitStatus.
     */
    private static boolean quickwitStatus = true;

    /**
     * Pending JSON lines not yet sent. The list is guarded by quickwitLog's lock and swapped for a
     * fresh one once ten accumulate.
     */
    private static ArrayList<String> quickwitLogs = new ArrayList<>(10);
    private static TimeZone tz = TimeZone.getTimeZone("UTC");
    /**
     * Minute-precision timestamp pattern ending in a literal Z. The static block fixes the zone to
     * UTC so the Z matches, and the shared SimpleDateFormat is only used inside the synchronized
     * quickwitLog.
     */
    private static DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");

    static {
        df.setTimeZone(tz);
    }

    /**
     * Credentials are stored before the reflective steps, so the HTTP sink has them even when the
     * reflected module is absent.
     */
    public static void init(Context applicationContext, String ddClientToken, String quickwitAuth, String quickwitBlkAuth) {
        AppLogger.quickwitAuth =quickwitAuth;
        AppLogger.quickwitBlkAuth =quickwitBlkAuth;
        try {
            // The module's init is called with the environment fixed as "prod" before its logger
            // field is read, so the field holds whatever that init set up.
            mDatadogModule = Class.forName("com.syvavel.app.datadog.DatadogModule");
            mDatadogModule.getMethod("init", Context.class, String.class, String.class)
                    .invoke(null, applicationContext, "prod", ddClientToken);


            fgClientLogger = mDatadogModule.getDeclaredField("fgClientLogger");
            fgClientLogger.setAccessible(true);
            fieldValue = fgClientLogger.get(null);

            // Lookups use getDeclaredMethod on the logger's concrete class, so each method must be
            // declared there rather than inherited. A missing one throws and leaves it and every
            // handle after it in this order unset.
            mDebugLog = fieldValue.getClass().getDeclaredMethod("d", String.class, Throwable.class, Map.class);
            mInfoLog = fieldValue.getClass().getDeclaredMethod("i", String.class, Throwable.class, Map.class);
            mErrorLog = fieldValue.getClass().getDeclaredMethod("e", String.class, Throwable.class, Map.class);
            mVerboseLog = fieldValue.getClass().getDeclaredMethod("v", String.class, Throwable.class, Map.class);
            mWarnLog = fieldValue.getClass().getDeclaredMethod("w", String.class, Throwable.class, Map.class);

        } catch (ClassNotFoundException |
                 IllegalAccessException |
                 InvocationTargetException |
                 NoSuchMethodException |
                 NoSuchFieldException e) {
            // Only these reflection failures are caught. The method then returns with the sink
            // partly or wholly unset, and logging continues through Log and the buffer.
            Log.e(TAG, "Unable to instantiate DD", e);
        }
    }

    /* Info logs */
    public static void i(String tag, String message) {
        if (mInfoLog != null) {
            try {
                // A null throwable is passed explicitly so the reflected logger gets the same
                // three-argument shape for every call.
                mInfoLog.invoke(fieldValue, message, null,  Collections.singletonMap(DD_TAG, tag));
            } catch (IllegalAccessException | InvocationTargetException e) {
                Log.i(tag, message);
            }
        }
        Log.i(tag, message);
        quickwitLog("info", tag, message, null);
    }

    /**
     * tr must be non-null: its stack trace is printed into a string and sent as the error field of
     * the JSON entry.
     */
    public static void i(String tag, String message, Throwable tr) {
        if (mInfoLog != null) {
            try {
                mInfoLog.invoke(fieldValue, message, tr, Collections.singletonMap(DD_TAG, tag));
            } catch (IllegalAccessException | InvocationTargetException e) {
                Log.i(tag, message, tr);
            }
        }
        Log.i(tag, message, tr);
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        quickwitLog("info", tag, message, Collections.singletonMap("error", sw.toString()));
    }

    /* Error logs */
    public static void e(String tag, String message, Throwable tr) {
        if (mErrorLog != null) {
            try {
                mErrorLog.invoke(fieldValue, message, tr,  Collections.singletonMap(DD_TAG, tag));
            } catch (IllegalAccessException | InvocationTargetException e) {
                Log.e(tag, message, tr);
            }
        }
        Log.e(tag, message, tr);
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        quickwitLog("error", tag, message, Collections.singletonMap("error", sw.toString()));
    }

    public static void e(String tag, String message) {
        if (mErrorLog != null) {
            try {
                mErrorLog.invoke(fieldValue, message, null,  Collections.singletonMap(DD_TAG, tag));
            } catch (IllegalAccessException | InvocationTargetException e) {
                Log.e(tag, message);
            }
        }
        Log.e(tag, message);
        quickwitLog("error", tag, message, null);
    }

    /* Debug logs */
    public static void d(String tag, String message, Throwable tr) {
        if (mDebugLog != null) {
            try {
                mDebugLog.invoke(fieldValue, message, tr, Collections.singletonMap(DD_TAG, tag));
            } catch (IllegalAccessException | InvocationTargetException e) {
                Log.d(tag, message, tr);
            }
        }
        Log.d(tag, message, tr);
    }

    public static void d(String tag, String message) {
        if (mDebugLog != null) {
            try {
                mDebugLog.invoke(fieldValue, message, null, Collections.singletonMap(DD_TAG, tag));
            } catch (IllegalAccessException | InvocationTargetException e) {
                Log.d(tag, message);
            }
        }
        Log.d(tag, message);
    }

    /* Verbose logs */
    public static void v(String tag, String message) {
        if (mVerboseLog != null) {
            try {
                mVerboseLog.invoke(fieldValue, message, null, Collections.singletonMap(DD_TAG, tag));
            } catch (IllegalAccessException | InvocationTargetException e) {
                Log.v(tag, message);
            }
        }
        Log.v(tag, message);
    }

    public static void v(String tag, String message, Throwable tr) {
        if (mVerboseLog != null) {
            try {
                mVerboseLog.invoke(fieldValue, message, tr,  Collections.singletonMap(DD_TAG, tag));
            } catch (IllegalAccessException | InvocationTargetException e) {
                Log.v(tag, message, tr);
            }
        }
        Log.v(tag, message, tr);
    }

    /* Warning logs */
    public static void w(String tag, String message) {
        if (mWarnLog != null) {
            try {
                mWarnLog.invoke(fieldValue, message, null, Collections.singletonMap(DD_TAG, tag));
            } catch (IllegalAccessException | InvocationTargetException e) {
                Log.w(tag, message);
            }
        }
        Log.w(tag, message);
        quickwitLog("warn", tag, message, null);
    }

    public static void w(String tag, String message, Throwable tr) {
        if (mWarnLog != null) {
            try {
                mWarnLog.invoke(fieldValue, message, tr, Collections.singletonMap(DD_TAG, tag));
            } catch (IllegalAccessException | InvocationTargetException e) {
                Log.w(tag, message, tr);
            }
        }
        Log.w(tag, message, tr);
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        quickwitLog("warn", tag, message, Collections.singletonMap("error", sw.toString()));
    }

    /**
     * The user is stored even when the reflective call fails, so later HTTP entries still carry
     * it. The failure itself is logged through e and so also enters the buffer.
     */
    public static void setUser(String userUuid) {
        try {
            Class.forName("com.syvavel.app.datadog.DatadogModule").getMethod("setUser", String.class)
                    .invoke(null, userUuid);
        } catch (ClassNotFoundException |
                 IllegalAccessException |
                 InvocationTargetException |
                 NoSuchMethodException e) {
            e(TAG, "Unable to setUser on DD", e);
        }
        AppLogger.userUuid = userUuid;
    }

    /**
     * Synchronized so that adding to the buffer, checking its size and swapping it happen as one
     * step, and so the date format is used by one thread at a time.
     */
    private static synchronized void quickwitLog(String level, String tag, String message, Map<String, String> additional) {
        // When the switch is off the call returns without building anything. Entries already
        // buffered stay until it is on again and the buffer fills.
        if (AppLogger.quickwitStatus) {
            // Each entry is one flat JSON object with level, tag, @timestamp, type android-client
            // and msg, plus user and any extra fields. addProperty replaces an earlier value under
            // the same key.
            JsonObject log = new JsonObject();
            log.addProperty("level", level);
            log.addProperty("tag", tag);
            log.addProperty("@timestamp", AppLogger.df.format(new Date()));
            log.addProperty("type", "android-client");
            log.addProperty("msg", message);

            if (AppLogger.userUuid != null) {
                log.addProperty("user", AppLogger.userUuid);
            }
            if (additional != null) {
                for (Map.Entry<String, String> entry : additional.entrySet()) {
                    log.addProperty(entry.getKey(), entry.getValue());
                }
            }

            AppLogger.quickwitLogs.add(log.toString());
            // The tenth entry triggers a send. The full list goes to the sender and a new empty
            // list takes its place, so entries added meanwhile start the next batch.
            if (AppLogger.quickwitLogs.size() >= 10) {
                final ArrayList<String> logsToSend = AppLogger.quickwitLogs;
                AppLogger.quickwitLogs = new ArrayList<>();
                // The sender uses java.util.Base64 and String.join, which Android provides from
                // API 26. On older versions the swapped batch is dropped without being sent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            DataOutputStream outputStream = null;
                            HttpURLConnection connection = null;
                            try {
                                URL url = new URL("https://logs-ingest.example:3443/api/v1/app-main/ingest");
                                connection = (HttpURLConnection) url.openConnection();

                                connection.setRequestMethod("POST");
                                connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                                connection.setRequestProperty("Accept", "application/json");
                                connection.setDoOutput(true);
                                connection.setDoInput(true);

                                // Basic auth with the fixed user name client and the stored
                                // credential as password, encoded with the platform default
                                // charset. The second credential goes verbatim in its own header.
                                String auth = "client" + ":" + AppLogger.quickwitAuth;
                                connection.setRequestProperty( "Authorization", "Basic " + new String(Base64.getEncoder().encode(auth.getBytes())));
                                connection.setRequestProperty("X-Blk-Authorization", AppLogger.quickwitBlkAuth);
                                outputStream = new DataOutputStream(connection.getOutputStream());
                                // The body is the batch joined by newlines, one JSON object per
                                // line, encoded as UTF-8 to match the Content-Type header.
                                outputStream.write(String.join("\n", logsToSend).getBytes(StandardCharsets.UTF_8));
                                outputStream.flush();
                                // Reading the response code completes the request. Status lines go
                                // to Log directly rather than through AppLogger, so they are not
                                // queued for the next batch.
                                Log.i(TAG, "STATUS: " + connection.getResponseCode());
                                Log.i(TAG, "MSG: " + connection.getResponseMessage());
                            } catch (Exception e) {
                                // A failed send is reported through AppLogger.e, which adds an
                                // error entry to the current buffer. The failure therefore shows
                                // up in a later batch, while the failed batch itself is not
                                // retried.
                                AppLogger.e(TAG, "Error sending logs");
                            } finally {
                                // The connection and stream are released whether or not the send
                                // succeeded; an error on close is ignored.
                                if (connection != null) {
                                    connection.disconnect();
                                }
                                if(outputStream != null) {
                                    try {
                                        outputStream.close();
                                    } catch (IOException ignored) {
                                    }
                                }
                            }
                        }
                    }).start();
                }
            }
        }

    }
    /**
     * Turning the switch off only stops new entries from being queued; a send already running
     * still completes.
     */
    public static void setQuickwitStatus(boolean status) {
        Log.d(TAG, "QwickWithStatus changed: " + status);
        quickwitStatus = status;
    }
}
