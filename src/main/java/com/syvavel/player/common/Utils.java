/*
 * Holds the message-type tags shared by native code and the page, a helper that answers page
 * commands, and a converter from hardware decoder details to JSON. sendResult posts a native-to-JS
 * reply through the given proxy. getDecoderInfo asks VideoUtils for decoder capabilities and
 * reshapes them into an array of codec objects.
 */
package com.syvavel.player.common;

import android.util.Log;

import androidx.webkit.JavaScriptReplyProxy;

import com.syvavel.androidsdk.utils.VideoUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

public class Utils {
    /**
     * Tags for the "type" field; PlayActivity handles only JS_TO_NATIVE and sends NATIVE_TO_JS.
     */
    public static final String MESSAGE_TYPE_JS_TO_NATIVE = "__native_from_js";
    public static final String MESSAGE_TYPE_NATIVE_TO_JS = "__native_from_native";
    public final static String MESSAGE_TYPE_JS_TO_NATIVE_EXT = "__native_from_js_ext";
    public final static String MESSAGE_TYPE_NATIVE_TO_JS_EXT = "__native_from_native_ext";
    private static final String TAG = "Utils";

    /**
     * Replies to a page command. id should match the id of the command being answered, and
     * replyProxy must not be null.
     */
    public static void sendResult(JavaScriptReplyProxy replyProxy, int id, int status, String message, String payload) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("type", MESSAGE_TYPE_NATIVE_TO_JS);
        jsonObject.addProperty("id", id);
        jsonObject.addProperty("status", status);
        jsonObject.addProperty("message", message);
        jsonObject.addProperty("payload", payload);
        replyProxy.postMessage(jsonObject.toString());
        Log.d(TAG, "Sending " + jsonObject);
    }

    public static JsonArray getDecoderInfo() {
        // The anonymous adapter forwards VideoUtils logging to this package's Logger.
        List<Map<String, Object>> videoInfo = VideoUtils.getHWVideoInfo(new com.syvavel.androidsdk.utils.Logger() {
            @Override
            public void d(String tag, String message) {
                Logger.d(tag, message);
            }

            @Override
            public void d(String tag, String message, Throwable throwable) {
                Logger.d(tag, message, throwable);
            }

            @Override
            public void i(String tag, String message) {
                Logger.i(tag, message);
            }

            @Override
            public void i(String tag, String message, Throwable throwable) {
                Logger.i(tag, message);
            }

            @Override
            public void w(String tag, String message) {
                Logger.w(tag, message);
            }

            @Override
            public void w(String tag, String message, Throwable throwable) {
                Logger.w(tag, message);
            }

            @Override
            public void e(String tag, String message, Throwable throwable) {
                Logger.e(tag, message, throwable);
            }
        });

        JsonArray decodersInfo = new JsonArray();
        // Entries without a "codec" string are skipped.
        for (final Map<String, Object> item: videoInfo) {
            String codecName = (String)item.get("codec");
            if (codecName != null) {
                JsonObject codecObj = new JsonObject();
                codecObj.addProperty("codec", codecName);
                JsonArray resolutionArray = new JsonArray();
                codecObj.add("resolutions", resolutionArray);
                // The cast expects a list of maps with a String "name" and an Integer "fps"; other
                // types throw ClassCastException.
                List<Map<String, Object>> resolutions = (List<Map<String, Object>>)item.get("resolutions");
                if (resolutions != null) {
                    for (final Map<String, Object> w: resolutions) {
                        JsonObject resolution = new JsonObject();
                        resolution.addProperty("name", (String)w.get("name"));
                        resolution.addProperty("fps", (Integer)w.get("fps"));
                        resolutionArray.add(resolution);
                    }

                    // Added only when a resolutions list exists, so a codec with none is dropped,
                    // while an empty list still gives "resolutions": [].
                    decodersInfo.add(codecObj);
                }
            }
        }

        return decodersInfo;
    }
}
