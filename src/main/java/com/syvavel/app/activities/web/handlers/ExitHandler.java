/*
 * Finishes the main activity and returns an already-completed future with RESULT_OK. The response
 * is still produced because finish only asks for the activity to close.
 */
package com.syvavel.app.activities.web.handlers;

import com.syvavel.app.MainActivity;
import com.google.gson.JsonElement;

import java.util.concurrent.CompletableFuture;

public class ExitHandler implements CommandHandler{
    @Override
    public CompletableFuture<Response> handle(MainActivity context, JsonElement input) {
        CompletableFuture<Response> future = new CompletableFuture<>();
        Response response = new Response();

        context.finish();
        response.status = RESULT_OK;
        future.complete(response);
        return future;
    }
}
