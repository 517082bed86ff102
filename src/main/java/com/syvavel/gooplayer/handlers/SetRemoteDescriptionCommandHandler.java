/*
 * Applies an SDP string from the request as the peer connection's remote description, always typed
 * as an ANSWER. It replies from the observer callbacks once WebRTC reports success or failure, so
 * handle returns before the result is known. The base DefaultSDPObserver handling runs first in
 * each callback.
 */
package com.syvavel.gooplayer.handlers;

import androidx.webkit.JavaScriptReplyProxy;

import com.syvavel.gooplayer.DefaultSDPObserver;
import com.syvavel.player.common.Utils;
import com.google.gson.JsonObject;

import org.webrtc.SessionDescription;

public class SetRemoteDescriptionCommandHandler extends CommandHandler {
    private final String TAG = "SetRemoteDescription";


    @Override
    public void handle(final JavaScriptReplyProxy proxy, final int requestId, JsonObject commandObject) throws Exception {
        if (mPeerConnection == null) {
            Utils.sendResult(proxy, requestId, RESULT_KO, "No Peer conx", null);
            return;
        }

        // A missing "sdp" member makes this line throw out of handle before this method sends any
        // reply.
        final String sdp2Set = commandObject.get("sdp").getAsString();
        mPeerConnection.setRemoteDescription(new DefaultSDPObserver() {
            @Override
            public void onSetSuccess() {
                super.onSetSuccess();
                Utils.sendResult(proxy, requestId, RESULT_OK, null, null);
            }

            @Override
            public void onSetFailure(String error) {
                super.onSetFailure(error);
                // The WebRTC error text becomes the reply's message.
                Utils.sendResult(proxy, requestId, RESULT_KO, error, null);
            }
        }, new SessionDescription(SessionDescription.Type.ANSWER, sdp2Set) );
    }
}
