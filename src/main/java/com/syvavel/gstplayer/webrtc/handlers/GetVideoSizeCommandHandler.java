/*
 * Asks the engine for the decoded frame size and replies at once with status 0. Unlike the
 * handlers that pass answer() to the engine, this reply does not wait on the engine, and the only
 * result sent here is status 0.
 */
package com.syvavel.gstplayer.webrtc.handlers;

import androidx.webkit.JavaScriptReplyProxy;

import com.syvavel.gstplayer.WebRTC;
import com.syvavel.gstplayer.webrtc.GStreamerSurfaceView;
import com.syvavel.player.common.Utils;
import com.google.gson.JsonObject;

/**
 * Answers {"width", "height"}: the size of the decoded frames, 0 before the first.
 */
public class GetVideoSizeCommandHandler extends CommandHandler {

    public GetVideoSizeCommandHandler(WebRTC webRTC) {
        super(webRTC);
    }

    @Override
    public void handle(GStreamerSurfaceView surface, JavaScriptReplyProxy replyProxy, int id, JsonObject payload) throws Exception {
        JsonObject size = new JsonObject();
        size.addProperty("width", mWebRTC.getVideoWidth());
        size.addProperty("height", mWebRTC.getVideoHeight());
        // The payload is the JSON text, e.g. {"width":1280,"height":720}, not a nested object. The
        // surface and payload arguments are not read.
        Utils.sendResult(replyProxy, id, RESULT_OK, null, size.toString());
    }
}
