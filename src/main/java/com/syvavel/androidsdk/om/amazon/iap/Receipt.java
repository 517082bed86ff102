/*
 * Describes one purchase record deserialized by Gson: an id, a sku, an item type and two dates,
 * all kept as plain strings exactly as received. Nothing here parses or checks the dates or the
 * item type, so any format the JSON carries passes through unchanged, and a missing key leaves its
 * field null. Equality and hashing cover all five fields, which is what lets AmazonSubscribeList
 * compare its receipt lists element by element.
 */
package com.syvavel.androidsdk.om.amazon.iap;

import com.google.gson.annotations.SerializedName;

public class Receipt {

    @SerializedName("receiptId")
    private String receiptId;
    @SerializedName("sku")
    private String sku;
    @SerializedName("itemType")
    private String itemType;
    /**
     * Dates stay as text, and equals compares the raw strings, so two different spellings of the
     * same moment are unequal; any date comparison or ordering needs parsing elsewhere.
     */
    @SerializedName("purchaseDate")
    private String purchaseDate;
    @SerializedName("endDate")
    private String endDate;

    public Receipt() {
    }

    public Receipt(String receiptId, String sku, String itemType, String purchaseDate, String endDate) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.itemType = itemType;
        this.purchaseDate = purchaseDate;
        this.endDate = endDate;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public void setReceiptId(String receiptId) {
        this.receiptId = receiptId;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getPurchaseDate() {
        return purchaseDate;
    }

    public void setPurchaseDate(String purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        Receipt receipt = (Receipt) object;

        // Each field is checked in turn with the null-safe pattern: null equals only null, and the
        // first mismatch returns false without looking at later fields.
        if (receiptId != null ? !receiptId.equals(receipt.receiptId) : receipt.receiptId != null) {
            return false;
        }

        if (sku != null ? !sku.equals(receipt.sku) : receipt.sku != null) {
            return false;
        }

        if (itemType != null ? !itemType.equals(receipt.itemType) : receipt.itemType != null) {
            return false;
        }

        if (purchaseDate != null ? !purchaseDate.equals(receipt.purchaseDate) : receipt.purchaseDate != null) {
            return false;
        }

        return endDate != null ? endDate.equals(receipt.endDate) : receipt.endDate == null;
    }

    @Override
    public int hashCode() {
        // Fields fold in declaration order with multiplier 31: if only sku is "a" (hash 97), the
        // result is 97*31^3 = 2889727, and all-null fields give 0.
        int result = receiptId != null ? receiptId.hashCode() : 0;
        result = 31 * result + (sku != null ? sku.hashCode() : 0);
        result = 31 * result + (itemType != null ? itemType.hashCode() : 0);
        result = 31 * result + (purchaseDate != null ? purchaseDate.hashCode() : 0);
        result = 31 * result + (endDate != null ? endDate.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Receipt{" +
                "receiptId='" + receiptId + '\'' +
                ", sku='" + sku + '\'' +
                ", itemType='" + itemType + '\'' +
                ", purchaseDate='" + purchaseDate + '\'' +
                ", endDate='" + endDate + '\'' +
                '}';
    }

}
