/*
 * Holds four profile strings that the constructor sets once, and compares by value: equals,
 * hashCode and toString all read every field, and any field may be null.
 */
package com.syvavel.androidsdk.om.amazon;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the Amazon account's profile, as Login with Amazon gives it; AmazonUserInfos
 * wraps it under "userInfo".
 */
public class AmazonUser {

    @SerializedName("userId")
    private String userId;
    @SerializedName("name")
    private String name;
    @SerializedName("email")
    private String email;
    @SerializedName("postalCode")
    private String postalCode;

    public AmazonUser(String userId, String name, String email, String postalCode) {
        this.userId = userId;
        this.name = name;
        this.email = email;
        this.postalCode = postalCode;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        // The getClass comparison, not instanceof, means an instance of a subclass never equals an
        // AmazonUser.
        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        AmazonUser amazonUser = (AmazonUser) object;

        // A field matches when both values are null or both are equal; the first mismatch returns
        // false.
        if (userId != null ? !userId.equals(amazonUser.userId) : amazonUser.userId != null) {
            return false;
        }
        if (name != null ? !name.equals(amazonUser.name) : amazonUser.name != null) {
            return false;
        }
        if (email != null ? !email.equals(amazonUser.email) : amazonUser.email != null) {
            return false;
        }
        return postalCode != null ? postalCode.equals(amazonUser.postalCode) : amazonUser.postalCode == null;
    }

    @Override
    public int hashCode() {
        // A null field counts as 0 and each step multiplies by 31, so equal users give equal
        // hashes, as equals requires.
        int result = userId != null ? userId.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (email != null ? email.hashCode() : 0);
        result = 31 * result + (postalCode != null ? postalCode.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Prints all four values in quotes; a null field shows as null inside its quotes.
        return "AmazonUser{" +
                "userId='" + userId + '\'' +
                ", name='" + name + '\'' +
                ", email='" + email + '\'' +
                ", postalCode='" + postalCode + '\'' +
                '}';
    }
}
