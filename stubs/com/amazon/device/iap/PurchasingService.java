/*
 * Stand-in for the Amazon Appstore SDK's PurchasingService (in-app purchasing, which needs the
 * Appstore on the device): the store answers unpaid. A purchase fails and there are no receipts,
 * until a test's own call to setPayingUser lets that account pay: a purchase then succeeds and
 * leaves a receipt. Answers come on the main thread, to the registered listener, as the
 * Appstore's do.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public final class PurchasingService {
    private static PurchasingListener listener;
    private static UserData payingUser;
    private static final List<Receipt> receipts = new ArrayList<>();
    /** How many receipts the last getPurchaseUpdates gave. */
    private static int delivered;

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static synchronized void purchase(String sku) {
        PurchasingListener target = listener;
        PurchaseResponse response;
        if (payingUser == null) {
            response = new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, null, null);
        } else {
            Receipt receipt = new Receipt(UUID.randomUUID().toString(), sku, ProductType.SUBSCRIPTION, new Date(), null);
            receipts.add(receipt);
            response = new PurchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, payingUser, receipt);
        }
        new Handler(Looper.getMainLooper()).post(() -> target.onPurchaseResponse(response));
    }

    /** All the receipts when reset, else those since the last call. */
    public static synchronized void getPurchaseUpdates(boolean reset) {
        PurchasingListener target = listener;
        List<Receipt> updates = new ArrayList<>(receipts.subList(reset ? 0 : delivered, receipts.size()));
        delivered = receipts.size();
        PurchaseUpdatesResponse response =
            new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, payingUser, updates);
        new Handler(Looper.getMainLooper()).post(() -> target.onPurchaseUpdatesResponse(response));
    }

    /** For tests: the account that pays for purchases, or null for none (the store forgets its receipts). */
    public static synchronized void setPayingUser(UserData user) {
        payingUser = user;
        if (user == null) {
            receipts.clear();
            delivered = 0;
        }
    }
}
