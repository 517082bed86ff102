/*
 * Runs a web command that fetches purchase updates from an in-app purchase module loaded by
 * reflection and reports them as a Response. handle looks up the module class and its
 * subscribeUpdate(Context) method, blocks until the module's future completes, and tags the JSON
 * result with a status. The returned promise is already complete in every path, so callers never
 * wait on it.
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

public class AmazonGetPurchases implements CommandHandler {
    public static final String TAG = "AmazonGetPurchases";

    @Override
    public CompletableFuture<Response> handle(MainActivity activity, JsonElement args) {
        try {
            Class<?> cls = Class.forName("com.syvavel.client.amazon.AmazonIAPModule");
            Method subscribe = cls.getMethod("subscribeUpdate", Context.class);
            // Invoking with a null receiver requires subscribeUpdate to be static, and the
            // unchecked cast assumes it returns a future of JsonElement.
            CompletableFuture<JsonElement> ret = (CompletableFuture<JsonElement>) subscribe.invoke(null, activity);
            CompletableFuture<Response> promise = new CompletableFuture<>();
            Response response = new Response();
            response.status = 0;
            // get() blocks the calling thread until the module completes the future; a module
            // failure arrives here as ExecutionException.
            response.result = ret.get();
            if (response.result.isJsonObject()) {
                JsonObject result = (JsonObject) response.result;
                // The outer status stays 0 even when the module reports a failure; an object
                // result is changed in place, so {"error":"x"} becomes {"error":"x","status":1}.
                result.addProperty("status", result.has("error") ? 1 : 0);
            }
            Log.i(TAG, "subscribeUpdate response " + response.result);
            promise.complete(response);
            return promise;
        } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException |
                 ExecutionException | InterruptedException e) {
            // Every reflection or wait failure gives the same shape: status 1, errorCode "-1", and
            // the exception message.
            AppLogger.d(TAG, e.toString());
            CompletableFuture<Response> promise = new CompletableFuture<>();
            Response response = new Response();
            response.status = 1;
            response.errorMessage = e.getMessage();
            response.errorCode = "-1";
            Log.i(TAG, "subscribeUpdate response " + response.errorMessage);
            promise.complete(response);
            return promise;
        }
    }
}
