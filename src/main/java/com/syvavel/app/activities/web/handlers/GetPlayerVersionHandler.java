/*
 * Returns the version string of a native player module, but only when the input object has a
 * primitive type field equal to chromewebrtc. The module is reached by reflection through a static
 * getVersion method. Any other input object gets RESULT_KO with the message No native player.
 * Reflection failures get RESULT_KO with the exception message.
 */
package com.syvavel.app.activities.web.handlers;

import com.syvavel.app.MainActivity;
import com.syvavel.app.logger.AppLogger;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;

public class GetPlayerVersionHandler implements CommandHandler{
    public static final String TAG = "GetPlayerVersionHandler";

    @Override
    public CompletableFuture<Response> handle(MainActivity context, JsonElement input) {
        CompletableFuture<Response> future = new CompletableFuture<>();
        Response response = new Response();

        if (input.isJsonObject()) {
            JsonObject params = (JsonObject) input;
            // Each check guards the next one: has keeps get from returning null, and
            // isJsonPrimitive keeps getAsString from throwing on an object. For example, a type
            // field holding an object falls through to the No native player response.
            if (params.has("type") && params.get("type").isJsonPrimitive() && params.get("type").getAsString().equals("chromewebrtc")) {
                try {
                    Class<?> c = Class.forName("com.syvavel.app.googlePlayer.GooPlayerModule");
                    Method m = c.getMethod("getVersion");
                    String version = (String) m.invoke(null);
                    response.status = RESULT_OK;
                    response.result = new JsonPrimitive(version);
                    future.complete(response);
                    return future;
                } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException |
                         NoSuchMethodException e) {
                    AppLogger.d(TAG, e.toString());
                    response.status = RESULT_KO;
                    response.errorCode = "-1";
                    response.errorMessage = e.getMessage();
                    future.complete(response);
                    return future;
                }
            }
        }
        response.status = RESULT_KO;
        response.errorCode = "-1";
        response.errorMessage = "No native player";
        future.complete(response);
        return future;
    }
}
