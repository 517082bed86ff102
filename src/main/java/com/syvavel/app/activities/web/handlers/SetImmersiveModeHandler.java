/*
 * Switches the window between immersive full screen and the normal layout, according to the
 * immersive boolean in the input object. The view changes are posted to the UI thread, so the
 * RESULT_OK response is completed before they run. It is also returned when the changes are
 * skipped because the web view layout is not there yet.
 */
package com.syvavel.app.activities.web.handlers;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.syvavel.app.MainActivity;
import com.syvavel.app.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.concurrent.CompletableFuture;

public class SetImmersiveModeHandler implements CommandHandler{

    /**
     * Combines the flags that lay content out behind the bars with the flags that hide them; the
     * sticky immersive flag lets a swipe show the bars for a short time without clearing this
     * state.
     */
    private static final int UI_FLAG_IMMERSIVE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            // Lay the content out behind the nav bar and status bar
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            // Hide the nav bar and status bar
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    @Override
    public CompletableFuture<Response> handle(MainActivity context, JsonElement input) {
        JsonObject params = (JsonObject) input;
        boolean immersive = params.get("immersive").getAsBoolean();

        context.runOnUiThread(() -> {
            Window window = context.getWindow();
            View decorView = window.getDecorView();
            View wv = window.findViewById(R.id.webviewLayout);

            if (wv == null) {
                return; // not ready yet
            }

            if (immersive) {
                decorView.setSystemUiVisibility(UI_FLAG_IMMERSIVE);
                window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                // Content is drawn behind the hidden bars, so the web view no longer reserves
                // system window insets as padding.
                wv.setFitsSystemWindows(false);
            } else {
                // Zero clears every system UI flag that the immersive branch set.
                decorView.setSystemUiVisibility(0);
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                wv.setFitsSystemWindows(true);
            }
            wv.requestLayout();
        });

        CompletableFuture<Response> future = new CompletableFuture<>();
        Response response = new Response();
        response.status = RESULT_OK;
        future.complete(response);
        return future;
    }
}
