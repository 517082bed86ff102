/*
 * Reads the install referrer string from the Play install referrer service and hands it back
 * through a CompletableFuture. getInstallReferrer opens a client connection and returns the future
 * at once. The setup callback later reads the referrer, completes or fails the future, and closes
 * the connection. Callers therefore have to wait on or chain from the future rather than expect a
 * value on return.
 */
package com.syvavel.app.google;

import android.content.Context;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.syvavel.app.logger.AppLogger;

import java.util.concurrent.CompletableFuture;

public class InstallReferrerModule {
    public static final String TAG = "InstallReferrerModule";

    /**
     * The future is completed with the referrer when setup returns OK and the read succeeds. Any
     * other response code, or a RemoteException, completes it exceptionally.
     */
    public static CompletableFuture<String> getInstallReferrer(Context context) {

        CompletableFuture<String> res = new CompletableFuture<>();
        final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();
        // The listener is the only place the future is completed, so it stays pending until the
        // service reports a setup result.
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        // Connection established.
                        try {
                            ReferrerDetails response = referrerClient.getInstallReferrer();
                            AppLogger.d(TAG, "Got response " + response);
                            String installReferrer = response.getInstallReferrer();

                            res.complete(installReferrer);
                        } catch (RemoteException e) {
                            AppLogger.e(TAG, "Caught error getting install referrer", e);
                            // This exceptional completion wins. The later IllegalStateException
                            // call finds the future already done, so callers see the
                            // RemoteException.
                            res.completeExceptionally(e);
                        }
                        break;
                    // The listed failure codes only add a log line. After the break they fail the
                    // future like any unlisted code; for example, FEATURE_NOT_SUPPORTED yields an
                    // IllegalStateException whose message ends with that code's value.
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        // API not available.
                        AppLogger.e(TAG, "FEATURE_NOT_SUPPORTED");
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        // Connection couldn't be established.
                        AppLogger.e(TAG, "SERVICE_UNAVAILABLE");
                        break;
                }
                // Does nothing when the referrer was read; fails the future on any other result.
                res.completeExceptionally(new IllegalStateException("Install referrer setup result " + responseCode));
                // The connection is closed after every setup result, successful or not, since the
                // referrer is read only once.
                referrerClient.endConnection();
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
        return res;
    }
}
