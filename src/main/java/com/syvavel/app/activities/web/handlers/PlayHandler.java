/*
 * Starts play through a native player module when the input object names chromewebrtc as its
 * player. Server, game, tokens and optional launch options go to a static play method found by
 * reflection, together with the activity's play result launcher. Reflection failures complete the
 * future with RESULT_KO and the exception message. Other player values, or input that is null or
 * not an object, complete it with RESULT_KO and No Native player.
 */
package com.syvavel.app.activities.web.handlers;

import android.content.Context;

import androidx.activity.result.ActivityResultLauncher;

import com.syvavel.app.MainActivity;
import com.syvavel.app.logger.AppLogger;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;

public class PlayHandler implements CommandHandler{

    public static final String TAG = "PlayHandler";
    @Override
    public CompletableFuture<Response> handle(MainActivity context, JsonElement input) {
        CompletableFuture<Response> future = new CompletableFuture<>();
        Response response = new Response();
        if (input != null && input.isJsonObject()) {
            JsonObject params = (JsonObject) input;
            // game, env, player and tokens are read without has checks, so each must be present. A
            // missing key makes get return null, and the following getAs call then throws. tokens
            // must also be a JSON object.
            String game = params.get("game").getAsString();
            String server = params.get("env").getAsString();
            String engine = params.get("player").getAsString();
            JsonObject tokens = params.get("tokens").getAsJsonObject();
            // launchOptions is optional and is passed on as null when it is missing or is not an
            // object.
            JsonObject launchParam = params.has("launchOptions") && params.get("launchOptions").isJsonObject() ? params.get("launchOptions").getAsJsonObject() : null;

            if ("chromewebrtc".equals(engine)) {
                try {
                    Class<?> c = Class.forName("com.syvavel.app.googlePlayer.GooPlayerModule");
                    Method m = c.getMethod("play", ActivityResultLauncher.class, Context.class, String.class, String.class, JsonObject.class, JsonObject.class);
                    m.invoke(null, context.getPlayActivityResultLauncher(), context, server, game, tokens, launchParam);
                } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException |
                         NoSuchMethodException e) {
                    AppLogger.d(TAG, e.toString());
                    response.status = RESULT_KO;
                    response.errorCode = "-1";
                    response.errorMessage = e.getMessage();
                    future.complete(response);
                }
                return future;
            }
        }
        response.status = RESULT_KO;
        response.errorMessage = "No Native player";
        response.errorCode = "-1";
        future.complete(response);
        return future;
    }
}
