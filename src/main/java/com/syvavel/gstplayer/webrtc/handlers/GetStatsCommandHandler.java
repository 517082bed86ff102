package com.syvavel.gstplayer.webrtc.handlers;

import androidx.webkit.JavaScriptReplyProxy;

import com.syvavel.gstplayer.WebRTC;
import com.syvavel.gstplayer.webrtc.GStreamerSurfaceView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Answers with the engine's stats in the page's form: "audio" and "video" from the inbound
 * streams, "connection" from the nominated candidate pair and "network.rtt" (ms) from its
 * round-trip time. Status 1 with the engine's error when there is no session yet.
 */
public class GetStatsCommandHandler extends CommandHandler {

    public GetStatsCommandHandler(WebRTC webRTC) {
        super(webRTC);
    }

    @Override
    public void handle(GStreamerSurfaceView surface, JavaScriptReplyProxy replyProxy, int id, JsonObject payload) throws Exception {
        WebRTC.ResultListener answer = answer(replyProxy, id);
        mWebRTC.getStats(new WebRTC.ResultListener() {
            @Override
            public void onSuccess(String report) {
                JsonObject stats = new JsonObject();
                for (JsonElement element : JsonParser.parseString(report).getAsJsonObject().asMap().values()) {
                    JsonObject stat = element.getAsJsonObject();
                    String type = stat.get("type").getAsString();
                    if ("inbound-rtp".equals(type)) {
                        // A later stream of the same kind replaces an earlier one.
                        stats.add(stat.get("kind").getAsString(), stat);
                    } else if ("candidate-pair".equals(type) && stat.get("nominated").getAsBoolean()) {
                        if (stat.has("currentRoundTripTime")) {
                            JsonObject network = new JsonObject();
                            network.addProperty("rtt", stat.get("currentRoundTripTime").getAsDouble() * 1000);
                            stats.add("network", network);
                        }
                        stats.add("connection", stat);
                    }
                }
                answer.onSuccess(stats.toString());
            }

            @Override
            public void onError(String error) {
                answer.onError(error);
            }
        });
    }
}
