/*
 * Replies to the launch stream options command with a flat JSON object giving the OS name, a
 * player id and a fixed player version, keyed by the request id. params and surfaceView are not
 * used.
 */
package com.syvavel.gstplayer.webrtc.handlers;

import android.content.Context;

import androidx.webkit.JavaScriptReplyProxy;

import com.syvavel.gstplayer.WebRTC;
import com.syvavel.gstplayer.webrtc.GStreamerSurfaceView;
import com.syvavel.player.common.Utils;
import com.google.gson.JsonObject;

public class GetLaunchStreamOpts extends CommandHandler {

    private Context context;

    public GetLaunchStreamOpts(Context context, WebRTC webRTC) {
        super(webRTC);
        this.context = context;
    }

    @Override
    public void handle(GStreamerSurfaceView surfaceView, JavaScriptReplyProxy jsReply, int id, JsonObject params) throws Exception {
        JsonObject deviceInfo = new JsonObject();

        String os = "Android";
        // Uses the same feature check as the device info handler, so both replies agree on the os
        // value.
        if (this.context.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv")) {
            os = "Fireos";
        }

        deviceInfo.addProperty("os", os);
        deviceInfo.addProperty("playerId", "NativeWebRTC");
        deviceInfo.addProperty("playerVersion", "1.4.5");

        Utils.sendResult(jsReply, id, RESULT_OK, null, deviceInfo.toString());
    }
}
