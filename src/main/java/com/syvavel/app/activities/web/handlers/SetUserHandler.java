/*
 * Sets the logger's user from the uuid field of the input object and returns RESULT_OK. Input that
 * is null, is not an object or has no uuid gets RESULT_KO, error code -1 and the message Unable to
 * handle command.
 */
package com.syvavel.app.activities.web.handlers;

import com.syvavel.app.MainActivity;
import com.syvavel.app.logger.AppLogger;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.concurrent.CompletableFuture;

public class SetUserHandler implements CommandHandler{
    public static final String TAG = "SetUserHandler";

    @Override
    public CompletableFuture<Response> handle(MainActivity context, JsonElement input) {
        CompletableFuture<Response> future = new CompletableFuture<>();
        Response response = new Response();
        if (input != null && input.isJsonObject()) {
            JsonObject params = (JsonObject) input;
            if (params.has("uuid")) {
                // A uuid holding JSON null still passes has, and getAsString then throws on it.
                AppLogger.setUser(params.get("uuid").getAsString());
                response.status = RESULT_OK;
                future.complete(response);
                return future;
            }
        }
        response.status = RESULT_KO;
        response.errorCode = "-1";
        response.errorMessage = "Unable to handle command";
        future.complete(response);
        return future;
    }
}
