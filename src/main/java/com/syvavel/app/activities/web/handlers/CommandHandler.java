/*
 * Defines the contract for commands run against the main activity: each handler takes JSON input
 * and returns a future of a Response whose status is RESULT_OK or RESULT_KO.
 */
package com.syvavel.app.activities.web.handlers;

import com.syvavel.app.MainActivity;
import com.google.gson.JsonElement;

import java.util.concurrent.CompletableFuture;

public interface CommandHandler {

    int RESULT_OK = 0;
    int RESULT_KO = 1;

    public class Response {
        public int status;
        public String errorCode;
        public String errorMessage;
        public JsonElement result;
    }

    public CompletableFuture<Response> handle(MainActivity context, JsonElement input);
}
