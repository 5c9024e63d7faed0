/*
 * Consumes a product when no token is at hand. If the purchase history answer is OK, the token of
 * the first record that lists the product goes to inAppPurchases.consume, which carries on from
 * there. If the history query failed, or no record lists the product, the listener sends
 * ConsumeFailed itself.
 */
package com.zalvaza.inapppurchases.google.listeners;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.zalvaza.inapppurchases.google.InAppPurchases;

import java.util.List;

/**
 * Finds the product's purchase token in the purchase history and consumes the product with it.
 */
public class FetchTokenAndConsumePurchaseHistoryListener implements com.android.billingclient.api.PurchaseHistoryResponseListener {

    private final InAppPurchases inAppPurchases;

    private final String productId;

    public FetchTokenAndConsumePurchaseHistoryListener(InAppPurchases inAppPurchases, String productId) {
        this.inAppPurchases = inAppPurchases;
        this.productId = productId;
    }

    @Override
    public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            inAppPurchases.getUnityProxyListener().ConsumeFailed(productId, InAppPurchases.getBillingResponse(billingResult.getResponseCode()));
            return;
        }

        for (PurchaseHistoryRecord purchaseHistoryRecord : purchaseHistoryRecordList) {
            // Only the first match is used, and a record that lists several products matches if
            // any one of them is this id.
            if (purchaseHistoryRecord.getProducts().contains(productId)) {
                inAppPurchases.consume(productId, purchaseHistoryRecord.getPurchaseToken());
                return;
            }
        }

        // InAppPurchasesTest reaches this line with consume("remove_ads", ""): the consume just
        // before it removed remove_ads from the history.
        inAppPurchases.getUnityProxyListener().ConsumeFailed(productId, "No purchase token found for productId " + productId);
    }
}
