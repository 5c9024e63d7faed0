/*
 * Counts down the answers to a set of purchase history queries. Each OK answer's records become
 * Purchases handed to putPurchase, and a non-OK answer keeps its response name. The answer that
 * brings the count to zero sends QueryPurchasesSucceeded, or QueryPurchasesFailed with the last
 * kept name.
 */
package com.zalvaza.inapppurchases.google.listeners;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.zalvaza.inapppurchases.google.InAppPurchases;
import com.zalvaza.inapppurchases.google.data.Purchase;

import java.util.List;

/**
 * Shared by the purchase history queries of one request; reports once all of their responses are
 * in, failing if any of them failed.
 */
public class PurchaseHistoryResponseListener implements com.android.billingclient.api.PurchaseHistoryResponseListener {

    private final InAppPurchases inAppPurchases;

    private int awaitedResponses;

    private String errorMessage;

    public PurchaseHistoryResponseListener(InAppPurchases inAppPurchases) {
        this.inAppPurchases = inAppPurchases;
    }

    /**
     * Unlike ProductDetailsResponseListener, this only stores the count and reports nothing. It
     * must be set before the first answer arrives, or that answer's decrement is overwritten.
     */
    public void waitForResponses(int responses) {
        awaitedResponses = responses;
    }

    @Override
    public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for (PurchaseHistoryRecord purchaseHistoryRecord : purchaseHistoryRecordList) {
                inAppPurchases.putPurchase(new Purchase(purchaseHistoryRecord));
            }
        } else {
            errorMessage = InAppPurchases.getBillingResponse(billingResult.getResponseCode());
        }

        // For example, with a count of 2 the first answer leaves 1 and returns; the second leaves
        // 0 and reports.
        if (--awaitedResponses != 0) return;

        if (errorMessage == null) {
            inAppPurchases.getUnityProxyListener().QueryPurchasesSucceeded();
        } else {
            inAppPurchases.getUnityProxyListener().QueryPurchasesFailed(errorMessage);
        }
    }
}
