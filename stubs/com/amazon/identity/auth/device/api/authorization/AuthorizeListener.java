/*
 * Stand-in for Login with Amazon's AuthorizeListener (the Amazon sign-in SDK): gets the end of a
 * sign-in.
 */
package com.amazon.identity.auth.device.api.authorization;

import com.amazon.identity.auth.device.AuthError;

public abstract class AuthorizeListener {
    public abstract void onSuccess(AuthorizeResult result);

    public abstract void onError(AuthError error);
}
