/*
 * Reports device details as a JSON object: client and device type, a fixed client version, OS
 * name, SDK level, brand, model and manufacturer. The result is built synchronously and always
 * returned with RESULT_OK.
 */
package com.syvavel.app.activities.web.handlers;

import android.os.Build;

import com.syvavel.androidsdk.om.ClientType;
import com.syvavel.androidsdk.utils.Utils;
import com.syvavel.app.MainActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.concurrent.CompletableFuture;

public class GetDeviceInfoHandler implements CommandHandler{
    @Override
    public CompletableFuture<Response> handle(MainActivity context, JsonElement input) {
        CompletableFuture<Response> future = new CompletableFuture<>();
        boolean isTVDeviceFlavor = Utils.isTVDevice(context);
        boolean isTabletUI = Utils.isTabletDevice(context);
        // This is a package manager system feature check; when it is present, the os field reports
        // Fireos instead of Android.
        boolean isFireTv = context.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv");


        JsonObject result = new JsonObject();
        // TV takes precedence over tablet. A device reported as both TV and tablet yields the TV
        // client value and deviceType TV. A device that is neither yields the phone value and
        // MOBILE.
        result.addProperty("client", isTVDeviceFlavor ? ClientType.TV.getValue() : (isTabletUI? ClientType.TABLET.getValue() : ClientType.PHONE.getValue()));
        result.addProperty("clientVersion", "5.0.32");
        result.addProperty("os", isFireTv ? "Fireos" : "Android");
        result.addProperty("deviceType", isTVDeviceFlavor ? "TV" : (isTabletUI? "TABLET" : "MOBILE"));
        result.addProperty("androidVersion", Build.VERSION.SDK_INT);
        result.addProperty("brand", Build.BRAND);
        result.addProperty("model", Build.MODEL);
        result.addProperty("modelName", Build.MANUFACTURER);

        Response response = new Response();
        response.status = RESULT_OK;
        response.result = result;
        future.complete(response);
        return future;
    }
}
