/*
 * Reads a stored referrer string from the app's package-named shared preferences and returns it as
 * the result. Status is always RESULT_OK; when no referrer is stored, result stays null.
 */
package com.syvavel.app.activities.web.handlers;

import android.content.Context;
import android.content.SharedPreferences;

import com.syvavel.app.MainActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.concurrent.CompletableFuture;

public class GetRefererHandler implements CommandHandler{
    @Override
    public CompletableFuture<Response> handle(MainActivity context, JsonElement input) {
        // This is the same file name and mode that SetStartUrlHandler writes START_URL into.
        SharedPreferences prefs =  context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        String referrer = prefs.getString("referrer", null);

        Response response = new Response();
        response.status = RESULT_OK;
        if (referrer != null) {
            response.result = new JsonPrimitive(referrer);
        }
        CompletableFuture<Response> future = new CompletableFuture<>();
        future.complete(response);
        return future;
    }
}
