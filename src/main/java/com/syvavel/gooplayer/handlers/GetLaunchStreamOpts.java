/*
 * Answers a page request with stream launch options: OS name, fixed player identifiers, decoder
 * information from Utils and, when the constructor's bundle holds a two-element geoloc array,
 * latitude and longitude. The payload is ignored and the options go back as a JSON string with
 * status 0.
 */
package com.syvavel.gooplayer.handlers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.webkit.JavaScriptReplyProxy;

import com.syvavel.player.common.Utils;
import com.google.gson.JsonObject;

public class GetLaunchStreamOpts extends CommandHandler {
    private final Context mContext;
    private final Bundle bundle;

    public GetLaunchStreamOpts(Context context, Bundle bundle) {
        mContext = context;
        this.bundle = bundle;
    }

    @Override
    public void handle(JavaScriptReplyProxy proxy, int id, JsonObject payload) throws Exception {
        JsonObject options = new JsonObject();
        PackageManager pm = mContext.getPackageManager();
        String os = pm.hasSystemFeature("amazon.hardware.fire_tv") ? "Fireos" : "Android";
        options.addProperty("os", os);
        options.addProperty("playerId", "ChromeNativeWebRTC");
        options.addProperty("playerVersion", "3.0.17");
        options.add("decoderperf", Utils.getDecoderInfo());
        double[] geoloc = bundle.getDoubleArray("geoloc");
        // A missing array or any length but two omits geoloc entirely; index 0 is lat and index 1
        // is long.
        if (geoloc != null && geoloc.length == 2) {
            JsonObject geolocObject = new JsonObject();
            // Adding the object before filling it works because options holds the same reference.
            options.add("geoloc", geolocObject);
            geolocObject.addProperty("lat", geoloc[0]);
            geolocObject.addProperty("long", geoloc[1]);
        }
        Utils.sendResult(proxy, id, RESULT_OK, null, options.toString());
    }
}
