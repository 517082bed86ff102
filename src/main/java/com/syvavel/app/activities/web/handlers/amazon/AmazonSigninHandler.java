/*
 * Runs a web command that signs the user in through a login module loaded by reflection. handle
 * calls the module's loginWithAmazon(Context), waits for its future, and returns an
 * already-completed promise holding either the JSON result or an error Response. Unlike the
 * purchase handlers, it writes no info log.
 */
package com.syvavel.app.activities.web.handlers.amazon;

import android.content.Context;

import com.syvavel.app.MainActivity;
import com.syvavel.app.activities.web.handlers.CommandHandler;
import com.syvavel.app.logger.AppLogger;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

public class AmazonSigninHandler implements CommandHandler {
    public static final String TAG = "AmazonSigninHandler";

    @Override
    public CompletableFuture<Response> handle(MainActivity activity, JsonElement args) {
        try {
            Class<?> cls = Class.forName("com.syvavel.client.amazon.AmazonLoginModule");
            Method signin = cls.getMethod("loginWithAmazon", Context.class);
            // The null receiver means loginWithAmazon must be static; the cast assumes it returns
            // a future of JsonElement.
            CompletableFuture<JsonElement> ret = (CompletableFuture<JsonElement>) signin.invoke(null, activity);
            CompletableFuture<Response> promise = new CompletableFuture<>();
            Response response = new Response();
            response.status = 0;
            // This blocks the caller until sign-in finishes; a failed future surfaces as
            // ExecutionException and reaches the catch.
            response.result = ret.get();
            if (response.result.isJsonObject()) {
                JsonObject result = (JsonObject) response.result;
                // An object result gets a "status" field of 1 only if it carries an "error" key,
                // while the Response status stays 0.
                result.addProperty("status", result.has("error") ? 1 : 0);
            }
            promise.complete(response);
            return promise;
        } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException |
                 ExecutionException | InterruptedException e) {
            // All caught failures map to status 1 with errorCode "-1".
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
