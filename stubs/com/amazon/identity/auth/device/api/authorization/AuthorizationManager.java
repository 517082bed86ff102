/*
 * Stand-in for Login with Amazon's AuthorizationManager (the Amazon sign-in SDK, which needs
 * Amazon's sign-in service): no Amazon user is signed in on this device, so a sign-in ends in an
 * AuthError. Only a test's own call to setSignedInUser signs one in; it then gets that user's
 * profile, with the postal code if asked for. The result comes on the main thread, to the listener
 * registered on the request's RequestContext.
 */
package com.amazon.identity.auth.device.api.authorization;

import android.os.Handler;
import android.os.Looper;

import com.amazon.identity.auth.device.AuthError;

public final class AuthorizationManager {
    private static User signedInUser;

    private AuthorizationManager() {
    }

    public static void authorize(AuthorizeRequest request) {
        AuthorizeListener listener = request.getRequestContext().getListener();
        User user = signedInUser;
        // The postal code is given only to a request that asks for it.
        boolean postalCode = request.getScopes().stream().anyMatch(scope -> "postal_code".equals(scope.getName()));
        User granted = user == null ? null : new User(user.getUserId(), user.getUserName(), user.getUserEmail(),
            postalCode ? user.getUserPostalCode() : null);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (granted == null) {
                listener.onError(new AuthError("No Amazon user is signed in"));
            } else {
                listener.onSuccess(new AuthorizeResult(granted));
            }
        });
    }

    /** For tests: the Amazon account signed in on the device, or null for none. */
    public static void setSignedInUser(User user) {
        signedInUser = user;
    }
}
