package com.syvavel.androidsdk.om;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One profile's token, answered by POST family/token.
 */
public class UserTokenContainer implements Serializable {

    @SerializedName("token")
    private Token token;

    public Token getToken() {
        return token;
    }
}
