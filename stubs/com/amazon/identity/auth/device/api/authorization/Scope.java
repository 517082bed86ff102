/*
 * Stand-in for Login with Amazon's Scope (the Amazon sign-in SDK): a part of the profile a sign-in
 * asks for.
 */
package com.amazon.identity.auth.device.api.authorization;

public interface Scope {
    String getName();
}
