package com.syvavel.androidsdk.om;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The family account's token, answered by the login (POST auth/token).
 */
public class FamilyTokenContainer implements Serializable {

    @SerializedName("token")
    private Token token;

    public Token getToken() {
        return token;
    }
}
