/*
 * Runs a web command that starts a subscription purchase for one SKU through an in-app purchase
 * module loaded by reflection. handle reads the SKU from the arguments, then calls the module's
 * subscribe(Context, String) and blocks on the returned future. It hands back an already-completed
 * promise with the JSON result, or a status-1 error Response.
 */
package com.syvavel.app.activities.web.handlers.amazon;

import android.content.Context;
import android.util.Log;

import com.syvavel.app.MainActivity;
import com.syvavel.app.activities.web.handlers.CommandHandler;
import com.syvavel.app.logger.AppLogger;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

public class AmazonSubscribeHandler implements CommandHandler {
    public static final String TAG = "AmazonSubscribeHandler";

    @Override
    public CompletableFuture<Response> handle(MainActivity activity, JsonElement args) {
        try {
            // args must be a JSON object holding a "sku" string; otherwise the ClassCastException
            // or NullPointerException is not in the catch list, so it leaves handle instead of
            // becoming an error Response.
            String sku = ((JsonObject) args).get("sku").getAsString();
            Class<?> cls = Class.forName("com.syvavel.client.amazon.AmazonIAPModule");
            Method subscribe = cls.getMethod("subscribe", Context.class, String.class);
            // A null receiver requires subscribe to be static; activity and sku must match the
            // (Context, String) signature looked up above.
            CompletableFuture<JsonElement> ret = (CompletableFuture<JsonElement>) subscribe.invoke(null, activity, sku);
            CompletableFuture<Response> promise = new CompletableFuture<>();
            Response response = new Response();
            response.status = 0;
            response.result = ret.get();
            if (response.result.isJsonObject()) {
                JsonObject result = (JsonObject) response.result;
                // The module's own error is signalled only inside the result, e.g. an object with
                // "error" gains "status":1, while response.status remains 0.
                result.addProperty("status", result.has("error") ? 1 : 0);
            }
            Log.i(TAG, "Got response " + response.result);
            promise.complete(response);
            return promise;
        } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException |
                 ExecutionException | InterruptedException e) {
            // Reflection and wait failures become status 1 with errorCode "-1".
            AppLogger.d(TAG, e.toString());
            CompletableFuture<Response> promise = new CompletableFuture<>();
            Response response = new Response();
            response.status = 1;
            response.errorMessage = e.getMessage();
            response.errorCode = "-1";
            promise.complete(response);
            return promise;
        }
    }
}
