/*
 * Pairs a single Receipt with the UserData sent alongside it, which Gson maps to the JSON keys
 * "receipt" and "userData". Equality, hashing and the text form all delegate to those two objects,
 * so they rely on Receipt and UserData in this package keeping their own equals and hashCode
 * consistent.
 */
package com.syvavel.androidsdk.om.amazon.iap;

import com.google.gson.annotations.SerializedName;

public class AmazonSubscribe {

    @SerializedName("receipt")
    private Receipt receipt;
    @SerializedName("userData")
    private UserData userData;

    public AmazonSubscribe() {
    }

    public AmazonSubscribe(Receipt receipt, UserData userData) {
        this.receipt = receipt;
        this.userData = userData;
    }

    public Receipt getReceipt() {
        return receipt;
    }

    public void setReceipt(Receipt receipt) {
        this.receipt = receipt;
    }

    public UserData getUserData() {
        return userData;
    }

    public void setUserData(UserData userData) {
        this.userData = userData;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        AmazonSubscribe amazonSubscribe = (AmazonSubscribe) object;

        // A null receipt matches only a null receipt; a non-null one is compared with
        // Receipt.equals.
        if (receipt != null ? !receipt.equals(amazonSubscribe.receipt) : amazonSubscribe.receipt != null) {
            return false;
        }

        return userData != null ? userData.equals(amazonSubscribe.userData) : amazonSubscribe.userData == null;
    }

    @Override
    public int hashCode() {
        int result = receipt != null ? receipt.hashCode() : 0;
        // Standard 31-multiplier combination: with receipt null and userData hashing to 5, the
        // result is 31*0+5 = 5, and int overflow simply wraps.
        result = 31 * result + (userData != null ? userData.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "AmazonSubscribe{" +
                "receipt=" + receipt +
                ", userData=" + userData +
                '}';
    }

}
