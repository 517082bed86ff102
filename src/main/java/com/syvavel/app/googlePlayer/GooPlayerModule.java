/*
 * Starts the PlayActivity screen for a game by packing session tokens, game id, environment and
 * optional gamepad settings into an Intent. The Intent is wrapped in an immutable PendingIntent
 * and launched through the caller's activity result launcher. getVersion only reports a fixed
 * version string.
 */
package com.syvavel.app.googlePlayer;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;

import com.syvavel.gooplayer.PlayActivity;
import com.google.gson.JsonObject;

public class GooPlayerModule {
    public static final String TAG = "GooPlayerModule";

    public static String getVersion() {
        return "3.0.17";
    }
    /**
     * tokens must hold string members accessToken and refreshToken, because Gson's get returns
     * null for a missing member and getAsString is then called on it. options may be null or may
     * omit any key.
     */
    public static void play(ActivityResultLauncher<IntentSenderRequest> activityResultLauncher, Context context, String env, String gameId, JsonObject tokens, JsonObject options) {
        Intent playGameIntent = new Intent(context, PlayActivity.class);
        playGameIntent.putExtra("token", tokens.get("accessToken").getAsString());
        playGameIntent.putExtra("refreshToken", tokens.get("refreshToken").getAsString());
        playGameIntent.putExtra("gameId", gameId);
        playGameIntent.putExtra("env", env);

        // Each option is copied only when present, so PlayActivity sees no extra at all for an
        // absent key rather than a default value.
        if(options != null) {
            if(options.has("gamepadCheck")) {
                playGameIntent.putExtra("gamepadCheck", options.get("gamepadCheck").getAsBoolean());
            }
            if(options.has("gamepadCompanion")) {
                playGameIntent.putExtra("gamepadCompanion", options.get("gamepadCompanion").getAsBoolean());
            }
            if(options.has("gamepadCompanionBaseURL")) {
                playGameIntent.putExtra("gamepadCompanionBaseURL", options.get("gamepadCompanionBaseURL").getAsString());
            }
        }


        // Request code 0 with FLAG_UPDATE_CURRENT means a matching PendingIntent from an earlier
        // call is reused with its extras replaced, so the launch carries this call's tokens.
        // FLAG_IMMUTABLE keeps those extras from being changed by whoever fires it.
        var pendingPlayIntent = PendingIntent.getActivity(
                context, 0,
                playGameIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        @SuppressLint("LaunchActivityFromNotification") IntentSenderRequest intentSender =
                new IntentSenderRequest.Builder(pendingPlayIntent)
                        .build();

        // Launching through the IntentSenderRequest routes PlayActivity's result back to the
        // launcher's registered callback.
        activityResultLauncher.launch(intentSender);

    }
}
