/*
 * Handles a page request to add a remote ICE candidate. It builds the candidate from the payload's
 * sdpMid, sdpMLineIndex and candidate fields, hands it to the shared peer connection, and answers
 * the request id with status 0 or 1 once WebRTC reports the outcome.
 */
package com.syvavel.gooplayer.handlers;

import androidx.webkit.JavaScriptReplyProxy;

import com.syvavel.player.common.Logger;
import com.syvavel.player.common.Utils;
import com.google.gson.JsonObject;

import org.webrtc.AddIceObserver;
import org.webrtc.IceCandidate;

public class AddIceCandidateCommandHandler extends CommandHandler {
    private static final String TAG = "AddIceCandidateCommandHandler";

    @Override
    public void handle(JavaScriptReplyProxy proxy, int id, JsonObject payload) throws Exception {
        // If setPeerConnection has not supplied a connection, the request is refused at once with
        // status 1.
        if (mPeerConnection == null) {
            Utils.sendResult(proxy, id, RESULT_KO, "No Peer conx", null);
            return;
        }
        // A missing field makes JsonObject.get return null, so a NullPointerException propagates
        // out of handle and no reply is sent from here.
        IceCandidate iceCandidate = new IceCandidate(payload.get("sdpMid").getAsString(), payload.get("sdpMLineIndex").getAsInt(), payload.get("candidate").getAsString());
        mPeerConnection.addIceCandidate(iceCandidate, new AddIceObserver() {
            @Override
            public void onAddSuccess() {
                Logger.d(TAG, "Add candidate OK");
                Utils.sendResult(proxy, id, RESULT_OK, null, null);
            }

            @Override
            public void onAddFailure(String reason) {
                Logger.e(TAG, "Add candidate NOK: " + reason);
                Utils.sendResult(proxy, id, RESULT_KO, reason, null);
            }
        });
    }
}
