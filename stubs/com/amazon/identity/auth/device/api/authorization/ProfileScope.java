/*
 * Stand-in for Login with Amazon's ProfileScope (the Amazon sign-in SDK): the profile scopes.
 */
package com.amazon.identity.auth.device.api.authorization;

public final class ProfileScope {
    private ProfileScope() {
    }

    public static Scope profile() {
        return () -> "profile";
    }

    public static Scope postalCode() {
        return () -> "postal_code";
    }
}
