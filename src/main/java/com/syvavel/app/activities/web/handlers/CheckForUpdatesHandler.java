/*
 * Asks an update module, located and called by reflection, to check for app updates using the
 * application context and the activity's result launcher. Any reflection failure is only logged.
 * The returned future is always completed with RESULT_OK, so the caller cannot tell whether a
 * check ran.
 */
package com.syvavel.app.activities.web.handlers;

import android.content.Context;

import androidx.activity.result.ActivityResultLauncher;

import com.syvavel.app.MainActivity;
import com.syvavel.app.logger.AppLogger;
import com.google.gson.JsonElement;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;

public class CheckForUpdatesHandler implements CommandHandler {
    private static final String TAG = "CheckForUpdatesHandler";

    @Override
    public CompletableFuture<Response> handle(MainActivity context, JsonElement input) {
        try {
            Class<?> c = Class.forName("com.syvavel.app.google.AppUpdateModule");
            Method hasUpdates = c.getMethod("checkForUpdates", Context.class, ActivityResultLauncher.class);
            // The receiver is null, so checkForUpdates must be static; a call to an instance
            // method would end in the logged exception.
            hasUpdates.invoke(null, context.getApplicationContext(), context.getActivityResultLauncher());
        } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException |
                 NoSuchMethodException e) {
            AppLogger.e(TAG, e.toString());
        }
        CompletableFuture<Response> future = new CompletableFuture<>();
        Response response = new Response();
        response.status = RESULT_OK;
        future.complete(response);
        return future;
    }
}
