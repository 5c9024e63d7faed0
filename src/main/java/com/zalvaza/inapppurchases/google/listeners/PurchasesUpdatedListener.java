/*
 * Turns the billing library's answer to a purchase flow into Unity callbacks. The product marked
 * as in progress is read and cleared first. For an OK answer, each purchase is wrapped, stored
 * with putPurchase and sent as PurchaseUpdated. Any other answer sends a single PurchaseUpdated
 * built from that product id, the response code and the debug message, with no token.
 */
package com.zalvaza.inapppurchases.google.listeners;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.zalvaza.inapppurchases.google.InAppPurchases;
import com.zalvaza.inapppurchases.google.data.Purchase;

import java.util.List;

/**
 * The outcome of a billing flow. The flow is over either way, so no operation is in progress by the
 * time Unity hears of it.
 */
public class PurchasesUpdatedListener implements com.android.billingclient.api.PurchasesUpdatedListener {

    private final InAppPurchases inAppPurchases;

    public PurchasesUpdatedListener(InAppPurchases inAppPurchases) {
        this.inAppPurchases = inAppPurchases;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<com.android.billingclient.api.Purchase> purchases) {
        String productId = inAppPurchases.getCurrentlyProcessedProduct();
        inAppPurchases.setCurrentlyProcessedProduct(null);

        // An OK code with a null list also takes the failure branch, which reports code OK with no
        // token.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (com.android.billingclient.api.Purchase billingPurchase : purchases) {
                Purchase purchase = new Purchase(billingPurchase);
                inAppPurchases.putPurchase(purchase);
                inAppPurchases.getUnityProxyListener().PurchaseUpdated(purchase);
            }
        } else {
            inAppPurchases.getUnityProxyListener().PurchaseUpdated(new Purchase(productId, billingResult.getResponseCode(), billingResult.getDebugMessage()));
        }
    }
}
