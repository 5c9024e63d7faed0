/*
 * Callbacks that report billing outcomes to Unity: setup, inventory, purchase-history, acknowledge
 * and consume results come as Succeeded/Failed pairs, where failures carry a message such as a
 * response name.
 */
package com.zalvaza.inapppurchases.google;

import com.zalvaza.inapppurchases.google.data.Purchase;

/**
 * Implemented on Unity's side. Every outcome of InAppPurchases comes back through it.
 */
public interface UnityProxyListener {

    void InitializeSucceeded();

    void InitializeFailed(String message);

    void QueryInventorySucceeded();

    void QueryInventoryFailed(String message);

    void QueryPurchasesStarted();

    void QueryPurchasesSucceeded();

    void QueryPurchasesFailed(String message);

    /**
     * Sent for each purchase of a completed flow, and once for a failed flow, whose Purchase then
     * has no token.
     */
    void PurchaseUpdated(Purchase purchase);

    void AcknowledgeSucceeded(String productId);

    void AcknowledgeFailed(String productId, String message);

    void ConsumeSucceeded(String productId);

    void ConsumeFailed(String productId, String message);
}
