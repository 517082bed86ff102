/*
 * Answers a page request with a description of the device: form factor, model, manufacturer and
 * brand strings, OS name and API level, wrapped under a userAgent key and sent as a JSON string
 * with status 0. The payload is ignored and no failure reply is sent here; exceptions from the
 * helpers propagate out of handle.
 */
package com.syvavel.gooplayer.handlers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.webkit.JavaScriptReplyProxy;

import com.syvavel.androidsdk.om.ClientType;
import com.syvavel.androidsdk.utils.Utils;
import com.google.gson.JsonObject;

public class GetDeviceInfoCommandHandler extends CommandHandler {
    private Context context;

    public GetDeviceInfoCommandHandler(Context context) {
        this.context = context;
    }

    @Override
    public void handle(JavaScriptReplyProxy jsInterface, int id, JsonObject payload) throws Exception {
        JsonObject deviceInfo = new JsonObject();
        // TV is checked before tablet and phone is the fallback, so a device that passes both
        // checks reports TV.
        if (Utils.isTVDevice(context)) {
            deviceInfo.addProperty("client", ClientType.TV.getValue());
            deviceInfo.addProperty("deviceType", "TV");
        } else if (Utils.isTabletDevice(context)) {
            deviceInfo.addProperty("client", ClientType.TABLET.getValue());
            deviceInfo.addProperty("deviceType", "TABLET");
        } else {
            deviceInfo.addProperty("client", ClientType.PHONE.getValue());
            deviceInfo.addProperty("deviceType", "PHONE");
        }

        deviceInfo.addProperty("modelName", Build.MODEL);
        // modelName holds Build.MODEL, while model holds the manufacturer.
        deviceInfo.addProperty("model", Build.MANUFACTURER);
        deviceInfo.addProperty("brand", Build.BRAND);

        PackageManager pm = context.getPackageManager();
        // The os value changes only when the package manager reports the checked system feature;
        // otherwise it is "Android".
        String os = pm.hasSystemFeature("amazon.hardware.fire_tv") ? "Fireos" : "Android";
        deviceInfo.addProperty("os", os);
        // This is the numeric API level, e.g. 33, not a release name.
        deviceInfo.addProperty("androidVersion", Build.VERSION.SDK_INT);

        JsonObject result = new JsonObject();
        result.add("userAgent", deviceInfo);

        // The result travels as text, e.g. {"userAgent":{"client":…,"deviceType":"PHONE",…}}, not
        // as a nested JSON object.
        com.syvavel.player.common.Utils.sendResult(jsInterface, id, RESULT_OK, null, result.toString());
    }
}
