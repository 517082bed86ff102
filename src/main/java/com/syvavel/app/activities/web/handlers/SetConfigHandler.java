/*
 * Applies feature settings from the input. When input.features.quickwitLogs is present, its
 * boolean value goes to AppLogger's quickwit status setter. Missing or non-object parts are
 * skipped, and the response is always RESULT_OK.
 */
package com.syvavel.app.activities.web.handlers;

import com.syvavel.app.MainActivity;
import com.syvavel.app.logger.AppLogger;
import com.google.gson.JsonElement;

import java.util.concurrent.CompletableFuture;

public class SetConfigHandler implements CommandHandler{
    @Override
    public CompletableFuture<Response> handle(MainActivity context, JsonElement input) {
        if (input.isJsonObject() && input.getAsJsonObject().has("features")) {
            JsonElement features = input.getAsJsonObject().get("features");
            if (features.isJsonObject() && features.getAsJsonObject().has("quickwitLogs")) {
                // On a string primitive, getAsBoolean parses the text, so only true in any letter
                // case turns the setting on.
                AppLogger.setQuickwitStatus(features.getAsJsonObject().get("quickwitLogs").getAsBoolean());
            }
        }
        CompletableFuture<Response> future = new CompletableFuture<>();
        Response response = new Response();
        response.status = RESULT_OK;
        future.complete(response);
        return future;
    }
}
