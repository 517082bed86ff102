/*
 * Stand-in for the Amazon Appstore SDK's PurchasingListener (in-app purchasing, which needs the
 * Appstore): gets the store's answers.
 */
package com.amazon.device.iap;

import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;

public interface PurchasingListener {
    void onPurchaseResponse(PurchaseResponse response);

    void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response);
}
