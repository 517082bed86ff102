/*
 * Base for page commands: handle answers a request id through the reply proxy with status 0 or 1,
 * and subclasses needing WebRTC use mPeerConnection, set beforehand.
 */
package com.syvavel.gooplayer.handlers;

import androidx.webkit.JavaScriptReplyProxy;

import com.google.gson.JsonObject;

import org.webrtc.PeerConnection;

public abstract class CommandHandler {
    public static final int RESULT_OK = 0;
    public static final int RESULT_KO = 1;

    protected PeerConnection mPeerConnection;

    public void setPeerConnection(PeerConnection peerConnection) {
        mPeerConnection = peerConnection;
    }

    public abstract void handle(JavaScriptReplyProxy proxy, int id, JsonObject payload) throws Exception;
}
