/*
 * Fetches the install referrer from a module found by reflection, whose static getInstallReferrer
 * returns a future of a string. The handler waits on that future and wraps the string as the
 * result. Reflection failures, an exceptional completion or an interrupt all yield RESULT_KO with
 * error code -1 and the exception message.
 */
package com.syvavel.app.activities.web.handlers;

import android.content.Context;

import com.syvavel.app.MainActivity;
import com.syvavel.app.logger.AppLogger;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

public class GetInstallRefererHandler implements CommandHandler{

    public static final String TAG = "GetInstallRefererHandler";

    @Override
    public CompletableFuture<Response> handle(MainActivity context, JsonElement input) {
        try {
            Class<?> c = Class.forName("com.syvavel.app.google.InstallReferrerModule");
            Method getInstallReferrer = c.getMethod("getInstallReferrer", Context.class);
            CompletableFuture<String> futur =
                    (CompletableFuture<String>) getInstallReferrer.invoke(null, context.getApplicationContext());
            CompletableFuture<Response> future = new CompletableFuture<>();
            Response response = new Response();
            response.status = RESULT_OK;
            // get waits on the calling thread until the referrer future completes, so handle does
            // not return before then.
            response.result = new JsonPrimitive(futur.get());
            future.complete(response);
            return future;
        } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException |
                 NoSuchMethodException | ExecutionException | InterruptedException e) {
            // The failure is logged only at debug level; it also reaches the caller through the
            // returned response.
            AppLogger.d(TAG, e.toString());
            CompletableFuture<Response> future = new CompletableFuture<>();
            Response response = new Response();
            response.status = RESULT_KO;
            response.errorMessage = e.getMessage();
            response.errorCode = "-1";
            future.complete(response);
            return future;
        }
    }
}
