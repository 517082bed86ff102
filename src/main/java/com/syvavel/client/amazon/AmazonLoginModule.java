/*
 * Wraps Login with Amazon's listener-based authorization in a CompletableFuture of JSON.
 * loginWithAmazon creates a RequestContext, registers a listener that completes the future, then
 * starts authorization. On success the listener copies the User into an AmazonUser; on error it
 * completes with an "error" object.
 */
package com.syvavel.client.amazon;

import android.content.Context;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.authorization.ProfileScope;
import com.amazon.identity.auth.device.api.authorization.User;
import com.amazon.identity.auth.device.api.workflow.RequestContext;
import com.syvavel.androidsdk.om.amazon.AmazonUser;
import com.syvavel.androidsdk.om.amazon.AmazonUserInfos;
import com.syvavel.app.logger.AppLogger;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.concurrent.CompletableFuture;

/**
 * Login with Amazon for AmazonSigninHandler, which loads it by name.
 */
public class AmazonLoginModule {
    public static final String TAG = "AmazonLoginModule";

    /**
     * Signs the user in with Amazon. The future gets the user's profile as AmazonUserInfos JSON, or
     * an object whose "error" tells why the sign-in failed.
     */
    public static CompletableFuture<JsonElement> loginWithAmazon(Context context) {
        CompletableFuture<JsonElement> future = new CompletableFuture<>();
        // The listener is registered on this context before authorize is called, so the result has
        // somewhere to go.
        RequestContext requestContext = RequestContext.create(context);
        requestContext.registerListener(new AuthorizeListener() {
            @Override
            public void onSuccess(AuthorizeResult result) {
                User user = result.getUser();
                AmazonUser amazonUser = new AmazonUser(user.getUserId(), user.getUserName(), user.getUserEmail(),
                        user.getUserPostalCode());
                // The profile is wrapped in AmazonUserInfos before it is turned into JSON.
                future.complete(new Gson().toJsonTree(new AmazonUserInfos(amazonUser)));
            }

            @Override
            public void onError(AuthError error) {
                AppLogger.e(TAG, "Sign-in failed", error);
                JsonObject result = new JsonObject();
                result.addProperty("error", error.getMessage());
                // Completed normally with the error text rather than exceptionally, so the caller
                // must look for "error".
                future.complete(result);
            }
        });
        // The profile and postal-code scopes cover the fields read in onSuccess: id, name, email
        // and postal code.
        AuthorizationManager.authorize(new AuthorizeRequest.Builder(requestContext)
                .addScopes(ProfileScope.profile(), ProfileScope.postalCode())
                .build());
        return future;
    }
}
