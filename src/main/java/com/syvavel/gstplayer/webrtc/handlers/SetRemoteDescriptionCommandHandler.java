package com.syvavel.gstplayer.webrtc.handlers;

import androidx.webkit.JavaScriptReplyProxy;

import com.syvavel.gstplayer.WebRTC;
import com.syvavel.gstplayer.webrtc.GStreamerSurfaceView;
import com.google.gson.JsonObject;

/**
 * Sets the page's SDP as the answer to the engine's offer; the reply comes once the engine has
 * taken it (status 0) or refused it (status 1 with its error).
 */
public class SetRemoteDescriptionCommandHandler extends CommandHandler {

    public SetRemoteDescriptionCommandHandler(WebRTC webRTC) {
        super(webRTC);
    }

    @Override
    public void handle(GStreamerSurfaceView surface, JavaScriptReplyProxy replyProxy, int id, JsonObject payload) throws Exception {
        mWebRTC.setRemoteDescription(payload.get("sdp").getAsString(), answer(replyProxy, id));
    }
}
