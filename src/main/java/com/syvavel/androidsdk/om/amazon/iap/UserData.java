/*
 * Carries two strings sent with a purchase, stored under the JSON keys "creditCardId" and
 * "marketplace". The userId constructor parameter and the getUserId and setUserId accessors all
 * read and write the creditCardId field, so that one field is what the JSON key, equals, hashCode
 * and toString use.
 */
package com.syvavel.androidsdk.om.amazon.iap;

import com.google.gson.annotations.SerializedName;

public class UserData {

    @SerializedName("creditCardId")
    private String creditCardId;
    @SerializedName("marketplace")
    private String marketplace;

    public UserData() {
    }

    public UserData(String userId, String marketplace) {
        this.creditCardId = userId;
        this.marketplace = marketplace;
    }

    public String getUserId() {
        return creditCardId;
    }

    public void setUserId(String userId) {
        this.creditCardId = userId;
    }

    public String getMarketplace() {
        return marketplace;
    }

    public void setMarketplace(String marketplace) {
        this.marketplace = marketplace;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        UserData userData = (UserData) object;

        // Fields compare with the null-safe pattern, so two instances with both fields null are
        // equal, and hashCode then returns 0.
        if (creditCardId != null ? !creditCardId.equals(userData.creditCardId) : userData.creditCardId != null) {
            return false;
        }

        return marketplace != null ? marketplace.equals(userData.marketplace) : userData.marketplace == null;
    }

    @Override
    public int hashCode() {
        int result = creditCardId != null ? creditCardId.hashCode() : 0;
        result = 31 * result + (marketplace != null ? marketplace.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // The text form prints the creditCardId value in full, so it appears wherever this object
        // is logged or concatenated, including inside AmazonSubscribe and AmazonSubscribeList
        // text.
        return "UserData{" +
                "creditCardId='" + creditCardId + '\'' +
                ", marketplace='" + marketplace + '\'' +
                '}';
    }

}
