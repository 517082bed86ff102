/*
 * Stand-in for Login with Amazon's AuthorizeResult (the Amazon sign-in SDK): a finished sign-in.
 */
package com.amazon.identity.auth.device.api.authorization;

public class AuthorizeResult {
    private final User user;

    public AuthorizeResult(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }
}
