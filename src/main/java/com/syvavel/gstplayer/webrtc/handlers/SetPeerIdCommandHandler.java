package com.syvavel.gstplayer.webrtc.handlers;

import androidx.webkit.JavaScriptReplyProxy;

import com.syvavel.gstplayer.WebRTC;
import com.syvavel.gstplayer.webrtc.GStreamerSurfaceView;
import com.syvavel.player.common.Logger;
import com.syvavel.player.common.Utils;
import com.google.gson.JsonObject;

/**
 * Gives the engine its peer id. The stream id tags the player's logs and GStreamer's.
 */
public class SetPeerIdCommandHandler extends CommandHandler {

    public SetPeerIdCommandHandler(WebRTC webRTC) {
        super(webRTC);
    }

    @Override
    public void handle(GStreamerSurfaceView surface, JavaScriptReplyProxy replyProxy, int id, JsonObject payload) throws Exception {
        // Both "peerId" and "streamId" are required; a missing one throws out of handle.
        int peerId = payload.get("peerId").getAsInt();
        String streamId = payload.get("streamId").getAsString();
        mWebRTC.setPeerId(peerId);
        Logger.setStreamId(streamId);
        NativeLogHandler.setStreamId(streamId);
        Utils.sendResult(replyProxy, id, RESULT_OK, null, null);
    }
}
