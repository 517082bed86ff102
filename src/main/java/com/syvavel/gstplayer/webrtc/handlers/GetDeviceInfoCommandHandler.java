/*
 * Answers a device info command from the web page with a JSON reply. The reply classifies the
 * device as TV, tablet or phone and adds the build model, manufacturer, brand, OS name and SDK
 * level. All of this is nested under a userAgent key and sent back through the reply proxy with
 * the request id.
 */
package com.syvavel.gstplayer.webrtc.handlers;

import android.content.Context;
import android.os.Build;

import androidx.webkit.JavaScriptReplyProxy;

import com.syvavel.androidsdk.om.ClientType;
import com.syvavel.androidsdk.utils.Utils;
import com.syvavel.gstplayer.WebRTC;
import com.syvavel.gstplayer.webrtc.GStreamerSurfaceView;
import com.google.gson.JsonObject;

public class GetDeviceInfoCommandHandler extends CommandHandler {

    private Context context;

    public GetDeviceInfoCommandHandler(Context context, WebRTC webRTC) {
        super(webRTC);
        this.context = context;
    }

    @Override
    public void handle(GStreamerSurfaceView surfaceView, JavaScriptReplyProxy jsReply, int id, JsonObject params) throws Exception {
        JsonObject deviceInfo = new JsonObject();

        // The checks run in order, so a device matching both TV and tablet reports TV, and phone
        // is the fallback when neither matches.
        if (Utils.isTVDevice(this.context)) {
            deviceInfo.addProperty("client", ClientType.TV.getValue());
            deviceInfo.addProperty("deviceType", "TV");
        }
        else
        if (Utils.isTabletDevice(this.context)) {
            deviceInfo.addProperty("client", ClientType.TABLET.getValue());
            deviceInfo.addProperty("deviceType", "TABLET");
        }
        else {
            deviceInfo.addProperty("client", ClientType.PHONE.getValue());
            deviceInfo.addProperty("deviceType", "PHONE");
        }

        deviceInfo.addProperty("modelName", Build.MODEL);
        deviceInfo.addProperty("model", Build.MANUFACTURER);
        deviceInfo.addProperty("brand", Build.BRAND);

        String os = "Android";
        // os stays Android unless the package manager reports this system feature, in which case
        // it becomes Fireos.
        if (this.context.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv")) {
            os = "Fireos";
        }

        deviceInfo.addProperty("os", os);
        // SDK_INT is sent as a number, for example 30, not as a release name.
        deviceInfo.addProperty("androidVersion", Build.VERSION.SDK_INT);

        JsonObject result = new JsonObject();
        result.add("userAgent", deviceInfo);

        // The fully qualified name is needed because the imported Utils is a different class.
        com.syvavel.player.common.Utils.sendResult(jsReply, id, RESULT_OK, null, result.toString());
    }
}
