/*
 * Turns the Amazon purchasing API's callbacks into CompletableFutures of JSON. subscribe and
 * subscribeUpdate each register the one shared listener, queue a future and then send the request.
 * When the store calls back, the listener takes the oldest future from the matching queue and
 * completes it with the converted receipts and user, or with an error object. Helpers map store
 * receipts and users onto the app's model classes, with dates as UTC strings. The listener
 * completes futures only normally, so a failed store request arrives as a value with an "error"
 * field, not as an exception.
 */
package com.syvavel.client.amazon;

import android.content.Context;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.syvavel.androidsdk.om.amazon.iap.AmazonSubscribe;
import com.syvavel.androidsdk.om.amazon.iap.AmazonSubscribeList;
import com.syvavel.androidsdk.om.amazon.iap.Receipt;
import com.syvavel.androidsdk.om.amazon.iap.UserData;
import com.syvavel.app.logger.AppLogger;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Amazon in-app purchases for AmazonSubscribeHandler and AmazonGetPurchases, which load it by name.
 * The store's answers become the JSON of AmazonSubscribe and AmazonSubscribeList, or an object
 * whose "error" is the store's request status.
 */
public class AmazonIAPModule {
    public static final String TAG = "AmazonIAPModule";

    /**
     * The requests waiting for the store's answer, oldest first; the store answers in order.
     */
    private static final Queue<CompletableFuture<JsonElement>> PURCHASES = new ConcurrentLinkedQueue<>();
    /**
     * Holds getPurchaseUpdates requests, kept apart from purchases because the store reports them
     * through a different callback.
     */
    private static final Queue<CompletableFuture<JsonElement>> PURCHASE_UPDATES = new ConcurrentLinkedQueue<>();

    /**
     * A single static listener serves every request; it is registered before each request, so the
     * first call of either method installs it.
     */
    private static final PurchasingListener LISTENER = new PurchasingListener() {
        @Override
        public void onPurchaseResponse(PurchaseResponse response) {
            AppLogger.d(TAG, "Purchase " + response.getRequestStatus());
            // If no future is queued, the response is logged above and then dropped.
            CompletableFuture<JsonElement> future = PURCHASES.poll();
            if (future == null) {
                return;
            }
            // Any status other than SUCCESSFUL, for example FAILED or ALREADY_PURCHASED, becomes
            // {"error":"FAILED"} and so on, using the status name.
            if (response.getRequestStatus() != PurchaseResponse.RequestStatus.SUCCESSFUL) {
                future.complete(error(response.getRequestStatus().toString()));
                return;
            }
            future.complete(new Gson().toJsonTree(
                    new AmazonSubscribe(toReceipt(response.getReceipt()), toUserData(response.getUserData()))));
        }

        @Override
        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
            AppLogger.d(TAG, "Purchase updates " + response.getRequestStatus());
            CompletableFuture<JsonElement> future = PURCHASE_UPDATES.poll();
            if (future == null) {
                return;
            }
            if (response.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
                future.complete(error(response.getRequestStatus().toString()));
                return;
            }
            List<Receipt> receipts = new ArrayList<>();
            // Every receipt in the response is converted, cancelled ones included; toReceipt keeps
            // their cancel date.
            for (com.amazon.device.iap.model.Receipt receipt : response.getReceipts()) {
                receipts.add(toReceipt(receipt));
            }
            future.complete(new Gson().toJsonTree(new AmazonSubscribeList(receipts, toUserData(response.getUserData()))));
        }
    };

    /**
     * Buys the subscription sku; the future gets its receipt and the buyer as AmazonSubscribe JSON.
     */
    public static CompletableFuture<JsonElement> subscribe(Context context, String sku) {
        CompletableFuture<JsonElement> future = new CompletableFuture<>();
        // Registers with the application context, so the registration does not hold on to the
        // caller's activity.
        PurchasingService.registerListener(context.getApplicationContext(), LISTENER);
        // Queued before purchase is called, so that even an immediate answer finds its future.
        PURCHASES.add(future);
        PurchasingService.purchase(sku);
        return future;
    }

    /**
     * Reads all the account's receipts; the future gets them with the buyer as AmazonSubscribeList
     * JSON.
     */
    public static CompletableFuture<JsonElement> subscribeUpdate(Context context) {
        CompletableFuture<JsonElement> future = new CompletableFuture<>();
        PurchasingService.registerListener(context.getApplicationContext(), LISTENER);
        PURCHASE_UPDATES.add(future);
        // true asks for the account's whole receipt history rather than only the changes since the
        // last request.
        PurchasingService.getPurchaseUpdates(true);
        return future;
    }

    private static JsonObject error(String message) {
        JsonObject result = new JsonObject();
        result.addProperty("error", message);
        return result;
    }

    private static Receipt toReceipt(com.amazon.device.iap.model.Receipt receipt) {
        return new Receipt(receipt.getReceiptId(), receipt.getSku(), receipt.getProductType().toString(),
                toDate(receipt.getPurchaseDate()), toDate(receipt.getCancelDate()));
    }

    /**
     * Null when the store knows no account.
     */
    private static UserData toUserData(com.amazon.device.iap.model.UserData userData) {
        return userData == null ? null : new UserData(userData.getUserId(), userData.getMarketplace());
    }

    /**
     * ISO 8601 in UTC; null for no date (a subscription that has not ended).
     */
    private static String toDate(Date date) {
        if (date == null) {
            return null;
        }
        // A new formatter for each call, since SimpleDateFormat keeps mutable state. The zone is
        // set to UTC so that the literal 'Z' holds whatever the device's zone, and Locale.US keeps
        // the digits ASCII.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
