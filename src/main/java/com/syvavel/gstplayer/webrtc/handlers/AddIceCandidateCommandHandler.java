package com.syvavel.gstplayer.webrtc.handlers;

import androidx.webkit.JavaScriptReplyProxy;

import com.syvavel.gstplayer.WebRTC;
import com.syvavel.gstplayer.webrtc.GStreamerSurfaceView;
import com.google.gson.JsonObject;

/**
 * Gives the engine a remote candidate. The first frame comes once the connection is up, so the
 * frame size and ready listeners are handed to the engine here.
 */
public class AddIceCandidateCommandHandler extends CommandHandler {
    private WebRTC.FrameResizeListener mResizeListener;
    private Runnable mOnReadyListener;

    public AddIceCandidateCommandHandler(WebRTC webRTC) {
        super(webRTC);
    }

    public void setResizeListener(WebRTC.FrameResizeListener resizeListener) {
        mResizeListener = resizeListener;
    }

    public void setOnReadyListener(Runnable onReadyListener) {
        mOnReadyListener = onReadyListener;
    }

    @Override
    public void handle(GStreamerSurfaceView surface, JavaScriptReplyProxy replyProxy, int id, JsonObject payload) throws Exception {
        mWebRTC.setFrameResizeListener(mResizeListener);
        mWebRTC.setOnReadyListener(mOnReadyListener);
        // sdpMid, sdpMLineIndex and candidate are required. A missing field throws out of handle.
        mWebRTC.addIceCandidate(payload.get("sdpMid").getAsString(), payload.get("sdpMLineIndex").getAsInt(),
                payload.get("candidate").getAsString(), answer(replyProxy, id));
    }
}
