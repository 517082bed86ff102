/*
 * Same shape as AmazonSubscribe, but carries a list of Receipt objects read from the JSON key
 * "receipts", plus one UserData. The constructor and accessors store and return the caller's list
 * reference as is, so later changes to that list show up in this object and in its hash.
 */
package com.syvavel.androidsdk.om.amazon.iap;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AmazonSubscribeList {

    @SerializedName("receipts")
    private List<Receipt> receipt;
    @SerializedName("userData")
    private UserData userData;

    public AmazonSubscribeList() {
    }

    public AmazonSubscribeList(List<Receipt> receipt, UserData userData) {
        this.receipt = receipt;
        this.userData = userData;
    }

    public List<Receipt> getReceipt() {
        return receipt;
    }

    /**
     * Replacing or mutating the list changes hashCode, so an instance kept in a hash-based
     * collection must not change while it is stored.
     */
    public void setReceipt(List<Receipt> receipt) {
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

        AmazonSubscribeList amazonSubscribeList = (AmazonSubscribeList) object;

        // List equality goes element by element and is order-sensitive: the same two receipts in
        // swapped order make the objects unequal, and an empty list does not equal null.
        if (receipt != null ? !receipt.equals(amazonSubscribeList.receipt) : amazonSubscribeList.receipt != null) {
            return false;
        }

        return userData != null ? userData.equals(amazonSubscribeList.userData) : amazonSubscribeList.userData == null;
    }

    @Override
    public int hashCode() {
        int result = receipt != null ? receipt.hashCode() : 0;
        result = 31 * result + (userData != null ? userData.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "AmazonSubscribeList{" +
                "receipt=" + receipt +
                ", userData=" + userData +
                '}';
    }

}
