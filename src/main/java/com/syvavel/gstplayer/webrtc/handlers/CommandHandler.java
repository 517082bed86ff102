package com.syvavel.gstplayer.webrtc.handlers;

import androidx.webkit.JavaScriptReplyProxy;

import com.syvavel.gstplayer.WebRTC;
import com.syvavel.gstplayer.webrtc.GStreamerSurfaceView;
import com.syvavel.player.common.Utils;
import com.google.gson.JsonObject;

/**
 * Base for commands from the page, bound to the WebRTC of the activity's current start; replies
 * go through the proxy with the request id.
 */
public abstract class CommandHandler {
    public static final int RESULT_OK = 0;
    public static final int RESULT_KO = 1;

    protected final WebRTC mWebRTC;

    public CommandHandler(WebRTC webRTC) {
        mWebRTC = webRTC;
    }

    /**
     * Answers the request once the engine is done: status 0 with its result as payload, or status 1
     * with its error.
     */
    protected WebRTC.ResultListener answer(JavaScriptReplyProxy replyProxy, int id) {
        return new WebRTC.ResultListener() {
            @Override
            public void onSuccess(String result) {
                Utils.sendResult(replyProxy, id, RESULT_OK, null, result);
            }

            @Override
            public void onError(String error) {
                Utils.sendResult(replyProxy, id, RESULT_KO, error, null);
            }
        };
    }

    public abstract void handle(GStreamerSurfaceView surface, JavaScriptReplyProxy replyProxy, int id, JsonObject payload) throws Exception;
}
