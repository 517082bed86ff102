/*
 * Forwards native GStreamer log lines from the WebRTC player to a remote logger. Constructing a
 * handler installs a listener on the WebRTC object. Each callback maps the GStreamer level to an
 * Android priority and status name, attaches source location, category, time, env and, if set, the
 * stream id, then logs the message. The stream id and env are static, so every handler shares the
 * values given to the static setters.
 */
package com.syvavel.gstplayer.webrtc.handlers;

import android.util.Log;
import android.util.Pair;

import com.syvavel.gstplayer.WebRTC;
import com.datadog.android.log.Logger;

import java.util.HashMap;
import java.util.Map;

public class NativeLogHandler {
    private static final String TAG = "NativeLogHandler";
    private static String fgStreamId = null;
    private static String fgEnv = "prod";
    /**
     * Keys run from 0 to 7; a level outside that range passes through unchanged as the priority
     * and gets no status attribute.
     */
    private static final Map<Integer, Pair<Integer, String>> fGSTLogLevel2AndroidLogLevel = new HashMap<>();

    // GStreamer debug level -> Android log priority and status name
    static {
        fGSTLogLevel2AndroidLogLevel.put(0, new Pair<>(Log.VERBOSE, "verbose"));
        fGSTLogLevel2AndroidLogLevel.put(1, new Pair<>(Log.ERROR, "error"));
        fGSTLogLevel2AndroidLogLevel.put(2, new Pair<>(Log.WARN, "warn"));
        fGSTLogLevel2AndroidLogLevel.put(3, new Pair<>(Log.WARN, "fixme"));
        fGSTLogLevel2AndroidLogLevel.put(4, new Pair<>(Log.INFO, "info"));
        fGSTLogLevel2AndroidLogLevel.put(5, new Pair<>(Log.DEBUG, "debug"));
        fGSTLogLevel2AndroidLogLevel.put(6, new Pair<>(Log.DEBUG, "log"));
        fGSTLogLevel2AndroidLogLevel.put(7, new Pair<>(Log.VERBOSE, "trace"));
    }

    public static void setStreamId(String streamId) {
        fgStreamId = streamId;
    }

    public static void setEnv(String env) {
        fgEnv = env;
    }

    public NativeLogHandler(WebRTC webRTC) {
        // Constructing a handler resets the shared static stream id; the env PlayActivity set stays.
        fgStreamId = null;
        webRTC.setNativeLogListener(new WebRTC.NativeLogListener() {
            // Built on the first log callback, so a listener that never receives a line creates no
            // logger; each listener keeps its own instance.
            private Logger mLogger;

            @Override
            public void log(String timestamp, int level, String filename, String function, int line, String category, String msg) {
                if (mLogger == null) {
                    mLogger = com.syvavel.player.common.Logger.newLoggerBuilder(false).setName("gstplayer").build();
                    mLogger.addAttribute("type", "gstplayer");
                }

                Pair<Integer, String> androidLogLevel = fGSTLogLevel2AndroidLogLevel.get(level);
                if (androidLogLevel != null) {
                    // For example, GStreamer level 4 becomes Log.INFO (4) with status info, and
                    // level 1 becomes Log.ERROR (6) with status error.
                    level = androidLogLevel.first;
                }

                final Map<String, Object> attrs = new HashMap<>();

                attrs.put("file", filename);
                attrs.put("func", function);
                attrs.put("line", line);
                attrs.put("category", category);
                attrs.put("time", timestamp);
                attrs.put("env", fgEnv);

                if (androidLogLevel != null) {
                    attrs.put("status", androidLogLevel.second);
                }

                // The stream attribute is left out until setStreamId is called after construction,
                // because the constructor clears it.
                if (fgStreamId != null) {
                    attrs.put("stream", fgStreamId);
                }

                mLogger.log(level, msg, null, attrs);
            }
        });
    }
}
