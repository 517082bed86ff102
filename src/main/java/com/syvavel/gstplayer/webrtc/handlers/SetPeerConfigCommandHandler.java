/*
 * Flattens the page's list of ICE servers into one list of URL strings and hands it to the engine.
 * It replies status 0 right after, without waiting on the engine.
 */
package com.syvavel.gstplayer.webrtc.handlers;

import androidx.webkit.JavaScriptReplyProxy;

import com.syvavel.gstplayer.WebRTC;
import com.syvavel.gstplayer.webrtc.GStreamerSurfaceView;
import com.syvavel.player.common.Utils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives the engine the page's ICE servers, {"iceServers": [{"urls": [...]}]}: every URL of every
 * server, before createOffer.
 */
public class SetPeerConfigCommandHandler extends CommandHandler {

    public SetPeerConfigCommandHandler(WebRTC webRTC) {
        super(webRTC);
    }

    @Override
    public void handle(GStreamerSurfaceView surface, JavaScriptReplyProxy replyProxy, int id, JsonObject payload) throws Exception {
        List<String> urls = new ArrayList<>();
        // iceServers and each server's urls must be arrays. A missing one, or a single URL given
        // as a plain string, throws out of handle before setIceServers or any reply here.
        for (JsonElement iceServer : payload.getAsJsonArray("iceServers")) {
            for (JsonElement url : iceServer.getAsJsonObject().getAsJsonArray("urls")) {
                // Order is kept and duplicates stay: servers with urls [a] and [a, b] give [a, a,
                // b]; an empty iceServers gives an empty list.
                urls.add(url.getAsString());
            }
        }
        mWebRTC.setIceServers(urls);
        Utils.sendResult(replyProxy, id, RESULT_OK, null, null);
    }
}
