/*
 * Stand-in for Login with Amazon's User (the Amazon sign-in SDK): the signed-in Amazon account's
 * profile.
 */
package com.amazon.identity.auth.device.api.authorization;

/**
 * There is no User.fetch here; in the sign-in SDK it loads the signed-in profile, while this
 * stub's users come only through AuthorizeResult.
 */
public class User {
    private final String userId;
    private final String userName;
    private final String userEmail;
    private final String userPostalCode;

    public User(String userId, String userName, String userEmail, String userPostalCode) {
        this.userId = userId;
        this.userName = userName;
        this.userEmail = userEmail;
        this.userPostalCode = userPostalCode;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public String getUserPostalCode() {
        return userPostalCode;
    }
}
