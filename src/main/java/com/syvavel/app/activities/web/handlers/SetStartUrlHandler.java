/*
 * Stores a new start URL in shared preferences and restarts the main activity. When the input is a
 * primitive, its string is committed under START_URL, a fresh MainActivity is started, and this
 * activity and those below it with the same affinity are finished. Other input changes nothing.
 * The response is RESULT_OK in every case.
 */
package com.syvavel.app.activities.web.handlers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.syvavel.app.MainActivity;
import com.google.gson.JsonElement;

import java.util.concurrent.CompletableFuture;

public class SetStartUrlHandler implements CommandHandler{
    public static final String TAG = "SetStartUrlHandler";

    @Override
    public CompletableFuture<Response> handle(MainActivity context, JsonElement input) {
        CompletableFuture<Response> future = new CompletableFuture<>();
        Response response = new Response();
        if (input.isJsonPrimitive()) {
            SharedPreferences prefs =  context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
            // commit writes synchronously, unlike apply, so the value is stored before the
            // activities are restarted.
            prefs.edit().putString("START_URL", input.getAsString()).commit();
            context.startActivity(new Intent(context, MainActivity.class));
            context.finishAffinity();
        }
        response.status = RESULT_OK;
        future.complete(response);
        return future;
    }
}
