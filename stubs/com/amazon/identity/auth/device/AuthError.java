/*
 * Stand-in for Login with Amazon's AuthError (the Amazon sign-in SDK, which is not on Maven Central
 * and needs Amazon's sign-in service): the error a sign-in ends with.
 */
package com.amazon.identity.auth.device;

public class AuthError extends Exception {
    public AuthError(String message) {
        super(message);
    }
}
