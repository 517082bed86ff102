/*
 * Asks Google Play whether a newer build of the app is published and, when one is and the flexible
 * flow is allowed, starts that flow through the caller's activity result launcher. checkForUpdates
 * creates an AppUpdateManager, requests AppUpdateInfo asynchronously and attaches listeners to the
 * returned task. Nothing is decided synchronously, so the method returns before any result is
 * known.
 */
package com.syvavel.app.google;

import android.content.Context;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.annotation.NonNull;

import com.syvavel.app.logger.AppLogger;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

public class AppUpdateModule {
    public static final String TAG = "AppUpdateModule";

    /**
     * The user's answer to the update flow arrives at the launcher's registered callback, not
     * here.
     */
    public static void checkForUpdates(Context context, ActivityResultLauncher<IntentSenderRequest> activityResultLauncher) {
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(context);
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        appUpdateInfoTask.addOnSuccessListener(info -> {
            AppLogger.d(TAG, "Remote version: " + info.availableVersionCode() + " update availability: " + info.updateAvailability());
            // Only UPDATE_AVAILABLE can start a flow. Any other availability value, or a flexible
            // update that is not allowed, ends with just the debug log, and an immediate update is
            // never requested here.
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                if(info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                    final AppUpdateOptions options = AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build();
                    appUpdateManager.startUpdateFlowForResult(info, activityResultLauncher, options);
                }
            }
        });
        // A failed info request is logged and otherwise ignored, so no flow starts.
        appUpdateInfoTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                AppLogger.e(TAG, "onFailure", e);
            }
        });
        // Tasks run every success listener added to them, so this one also runs for the same
        // result and records the info through the error-level logger.
        appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                AppLogger.e(TAG, "onSuccess" + appUpdateInfo);
            }
        });
    }
}
