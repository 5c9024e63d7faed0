/*
 * Counts down the answers to the product details queries of one inventory request. Each OK
 * answer's details are wrapped as Products and handed to putProduct, and a non-OK answer records
 * its response name. When the count reaches zero, Unity gets QueryInventorySucceeded, or
 * QueryInventoryFailed with the recorded name.
 */
package com.zalvaza.inapppurchases.google.listeners;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.zalvaza.inapppurchases.google.InAppPurchases;
import com.zalvaza.inapppurchases.google.data.Product;

import java.util.List;

/**
 * Shared by the product details queries of one inventory request; reports once all of their
 * responses are in, failing if any of them failed.
 */
public class ProductDetailsResponseListener implements com.android.billingclient.api.ProductDetailsResponseListener {

    private final InAppPurchases inAppPurchases;

    private int awaitedResponses;

    private String errorMessage;

    public ProductDetailsResponseListener(InAppPurchases inAppPurchases) {
        this.inAppPurchases = inAppPurchases;
    }

    /**
     * Setting the count also checks it at once, so a count of 0 reports QueryInventorySucceeded
     * straight away.
     */
    public void waitForResponses(int responses) {
        awaitedResponses = responses;
        reportWhenAllResponded();
    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for (ProductDetails productDetails : productDetailsList) {
                inAppPurchases.putProduct(new Product(productDetails));
            }
        } else {
            // Only the latest failure's name is kept, and products from the OK answers are still
            // stored.
            errorMessage = InAppPurchases.getBillingResponse(billingResult.getResponseCode());
        }

        awaitedResponses--;
        reportWhenAllResponded();
    }

    private void reportWhenAllResponded() {
        // For example, with waitForResponses(2), the first answer leaves 1 and nothing is
        // reported. The second leaves 0 and reports failure if either answer was non-OK.
        if (awaitedResponses != 0) return;

        if (errorMessage == null) {
            inAppPurchases.getUnityProxyListener().QueryInventorySucceeded();
        } else {
            inAppPurchases.getUnityProxyListener().QueryInventoryFailed(errorMessage);
        }
    }
}
