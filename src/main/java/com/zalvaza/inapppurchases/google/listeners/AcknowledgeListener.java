/*
 * Passes the billing library's answer to one acknowledge request on to Unity. It first logs the
 * product id and token it was given at construction, along with the response name. It then sends
 * AcknowledgeSucceeded for an OK code, or AcknowledgeFailed with that response name for any other
 * code.
 */
package com.zalvaza.inapppurchases.google.listeners;

import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.zalvaza.inapppurchases.google.InAppPurchases;

public class AcknowledgeListener implements AcknowledgePurchaseResponseListener {

    private final InAppPurchases inAppPurchases;

    private final String productId;

    private final String purchaseToken;

    public AcknowledgeListener(InAppPurchases inAppPurchases, String productId, String purchaseToken) {
        this.inAppPurchases = inAppPurchases;
        this.productId = productId;
        this.purchaseToken = purchaseToken;
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        String billingResponse = InAppPurchases.getBillingResponse(billingResult.getResponseCode());
        // The token is used only in this log line, because both Unity callbacks carry just the
        // product id.
        Log.i(InAppPurchases.TAG, "onAcknowledgePurchaseResponse productId: " + productId + " purchaseToken: " + purchaseToken + " billingResponse: " + billingResponse);

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            inAppPurchases.getUnityProxyListener().AcknowledgeSucceeded(productId);
        } else {
            inAppPurchases.getUnityProxyListener().AcknowledgeFailed(productId, billingResponse);
        }
    }
}
