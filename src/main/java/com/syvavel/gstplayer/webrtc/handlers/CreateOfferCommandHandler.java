package com.syvavel.gstplayer.webrtc.handlers;

import androidx.webkit.JavaScriptReplyProxy;

import com.syvavel.gstplayer.WebRTC;
import com.syvavel.gstplayer.webrtc.GStreamerSurfaceView;
import com.syvavel.player.common.Logger;
import com.syvavel.player.common.Utils;
import com.google.gson.JsonObject;

/**
 * Has the engine make its offer, which is also its local description, and answers with the JSON
 * string {"sdp": ..., "type": "offer"}.
 */
public class CreateOfferCommandHandler extends CommandHandler {
    private static final String TAG = "CreateOfferCommandHandler";

    public CreateOfferCommandHandler(WebRTC webRTC) {
        super(webRTC);
    }

    @Override
    public void handle(GStreamerSurfaceView surface, JavaScriptReplyProxy replyProxy, int id, JsonObject payload) throws Exception {
        // Both flags are required; a missing one throws before the engine is asked.
        boolean offerToReceiveVideo = payload.get("offerToReceiveVideo").getAsBoolean();
        boolean offerToReceiveAudio = payload.get("offerToReceiveAudio").getAsBoolean();

        mWebRTC.createOffer(offerToReceiveVideo, offerToReceiveAudio, new WebRTC.ResultListener() {
            @Override
            public void onSuccess(String sdp) {
                Logger.d(TAG, "Offer created " + sdp);
                JsonObject offer = new JsonObject();
                offer.addProperty("sdp", sdp);
                offer.addProperty("type", "offer");
                Utils.sendResult(replyProxy, id, RESULT_OK, null, offer.toString());
            }

            @Override
            public void onError(String error) {
                Logger.e(TAG, "Offer failed " + error);
                Utils.sendResult(replyProxy, id, RESULT_KO, error, null);
            }
        });
    }
}
