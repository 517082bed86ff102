/*
 * Holds one user object that Gson reads from, and writes to, the JSON key "userInfo". The
 * no-argument constructor lets Gson build the instance and then fill the field, so the field stays
 * null when that key is absent.
 */
package com.syvavel.androidsdk.om.amazon;

import com.google.gson.annotations.SerializedName;

public class AmazonUserInfos {

    @SerializedName("userInfo")
    private AmazonUser amazonUser;

    public AmazonUserInfos() {
    }

    public AmazonUserInfos(final AmazonUser amazonUser) {
        this.amazonUser = amazonUser;
    }

    public AmazonUser getAmazonUser() {
        return amazonUser;
    }

    public void setAmazonUser(final AmazonUser amazonUser) {
        this.amazonUser = amazonUser;
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        final AmazonUserInfos response = (AmazonUserInfos) object;

        // Two wrappers match when both hold null or their users are equal; the hash below follows
        // the same rule and gives 0 for null.
        return amazonUser != null ? amazonUser.equals(response.amazonUser) : response.amazonUser == null;
    }

    @Override
    public int hashCode() {
        return amazonUser != null ? amazonUser.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "AmazonUserInfos{amazonUser=" + amazonUser +
                '}';
    }
}
