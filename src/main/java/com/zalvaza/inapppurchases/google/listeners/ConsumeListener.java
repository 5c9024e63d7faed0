/*
 * Passes the billing library's answer to one consume request on to Unity. It logs the product, the
 * returned token and the response name, then sends ConsumeSucceeded for an OK code or
 * ConsumeFailed with the response name otherwise.
 */
package com.zalvaza.inapppurchases.google.listeners;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.zalvaza.inapppurchases.google.InAppPurchases;

public class ConsumeListener implements ConsumeResponseListener {

    private final InAppPurchases inAppPurchases;

    private final String productId;

    public ConsumeListener(InAppPurchases inAppPurchases, String productId) {
        this.inAppPurchases = inAppPurchases;
        this.productId = productId;
    }

    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        // Unlike AcknowledgeListener, the token logged here is the one handed back with the
        // response, not one stored at construction.
        String billingResponse = InAppPurchases.getBillingResponse(billingResult.getResponseCode());
        Log.i(InAppPurchases.TAG, "onConsumeResponse productId: " + productId + " purchaseToken: " + purchaseToken + " billingResponse: " + billingResponse);

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            inAppPurchases.getUnityProxyListener().ConsumeSucceeded(productId);
        } else {
            inAppPurchases.getUnityProxyListener().ConsumeFailed(productId, billingResponse);
        }
    }
}
