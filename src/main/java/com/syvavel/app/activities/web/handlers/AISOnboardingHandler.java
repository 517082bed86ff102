/*
 * Builds an intent for an onboarding activity loaded by reflection, stores a URL chosen by device
 * type in its extras, and launches it through the activity's result launcher wrapped in a
 * PendingIntent. The returned future is already complete when handle returns. RESULT_OK means only
 * that the launch was requested. When the activity class cannot be loaded, the response is
 * RESULT_KO with error code -1 and the exception message.
 */
package com.syvavel.app.activities.web.handlers;

import android.app.PendingIntent;
import android.content.Intent;

import androidx.activity.result.IntentSenderRequest;

import com.syvavel.androidsdk.utils.Utils;
import com.syvavel.app.MainActivity;
import com.syvavel.app.logger.AppLogger;
import com.google.gson.JsonElement;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

public class AISOnboardingHandler implements CommandHandler {
    public final static String TAG = "AISOnboardingHandler";

    @Override
    public CompletableFuture<Response> handle(MainActivity context, JsonElement input) {
        CompletableFuture<Response> future = new CompletableFuture<>();
        Response response = new Response();
        boolean isTVDeviceFlavor = Utils.isTVDevice(context);

        try {
            // The class is looked up by name at run time; if the app does not contain it,
            // Class.forName throws and control goes to the RESULT_KO branch.
            Class<?> cls = Class.forName("com.syvavel.app.ais.OnboardingActivity");
            Intent intent = new Intent(context, cls);

            String defaultUrl = isTVDeviceFlavor ? "http://onboarding.example/37140b49" : "http://onboarding.example/99f72348";
            String flavor = "google";
            String aisUrl = !isTVDeviceFlavor && Objects.equals(flavor, "aisAOSP") ? "http://onboarding.example/d6f624e7" : defaultUrl;
            intent.putExtra("URL", aisUrl);

            // IntentSenderRequest needs an IntentSender, so the plain intent is wrapped in an
            // immutable PendingIntent with request code 0 before it is handed to the launcher.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            context.getActivityResultLauncher().launch(new IntentSenderRequest.Builder(pendingIntent).build());
            response.status = RESULT_OK;
            future.complete(response);
        } catch (ClassNotFoundException e) {
            AppLogger.e(TAG, "Unable to launch activity", e);
            future.complete(response);
            response.status = RESULT_KO;
            response.errorCode = "-1";
            response.errorMessage = e.getMessage();
        }

        return future;

    }
}
