/*
 * Handles a page request to create a WebRTC offer. handle reads two required booleans, asks the
 * subclass for a new peer connection, and requests an offer whose receive constraints mirror those
 * flags. On success nothing is sent to the page from here, so answering is left to the subclass's
 * onSdpCreated; only a create failure is answered directly.
 */
package com.syvavel.gooplayer.handlers;

import androidx.webkit.JavaScriptReplyProxy;

import com.syvavel.gooplayer.DefaultSDPObserver;
import com.syvavel.player.common.Logger;
import com.syvavel.player.common.Utils;
import com.google.gson.JsonObject;

import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public abstract class CreateOfferCommandHandler extends CommandHandler {
    private static final String TAG = "CreateOfferCommandHandler";

    public abstract PeerConnection createPeerConnection();

    public abstract void onSdpCreated(JavaScriptReplyProxy proxy, int id, SessionDescription sdp);

    @Override
    public void handle(JavaScriptReplyProxy proxy, int id, JsonObject payload) throws Exception {
        // Both fields are required; a missing one throws before any connection is created.
        boolean offerToReceiveVideo = payload.get("offerToReceiveVideo").getAsBoolean();
        boolean offerToReceiveAudio = payload.get("offerToReceiveAudio").getAsBoolean();

        // The new connection lives only in this call and is not stored in mPeerConnection here.
        PeerConnection peerConnection = createPeerConnection();

        MediaConstraints constraints = new MediaConstraints();
        // Flags become the strings "true" or "false", e.g. offerToReceiveAudio true gives
        // OfferToReceiveAudio=true.
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", Boolean.toString(offerToReceiveAudio)));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", Boolean.toString(offerToReceiveVideo)));
        // On success the offer becomes the local description before it is handed to onSdpCreated.
        // A create failure is answered with status 1; a set failure is only logged.
        peerConnection.createOffer(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                // The local description result goes to DefaultSDPObserver, which only logs it.
                peerConnection.setLocalDescription(new DefaultSDPObserver(), sessionDescription);
                Logger.d(TAG, "onCreateSuccess" + sessionDescription.description);
                onSdpCreated(proxy, id, sessionDescription);
            }

            // This observer is passed only to createOffer, so these set callbacks are not the ones
            // that report setLocalDescription.
            @Override
            public void onSetSuccess() {
                Logger.d(TAG, "onSetSuccess");
            }

            @Override
            public void onCreateFailure(String error) {
                Logger.d(TAG, "onCreateFailure " + error);
                Utils.sendResult(proxy, id, RESULT_KO, error, null);
            }

            @Override
            public void onSetFailure(String error) {
                Logger.d(TAG, "onSetFailure " + error);
            }
        }, constraints);
    }
}
