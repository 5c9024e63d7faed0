package com.zalvaza.inapppurchases.google.data;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PurchaseHistoryRecord;

/**
 * A purchase as Unity sees it: a bought product with its token, or a failed flow with its response
 * code and debug message and no token.
 */
public class Purchase {

    public final String productId;

    public final String purchaseToken;

    public final int responseCode;

    public final String debugMessage;

    public Purchase(String productId, int responseCode, String debugMessage) {
        this(productId, null, responseCode, debugMessage);
    }

    public Purchase(com.android.billingclient.api.Purchase purchase) {
        this(purchase.getProducts().get(0), purchase.getPurchaseToken(), BillingClient.BillingResponseCode.OK, "");
    }

    public Purchase(PurchaseHistoryRecord purchaseHistoryRecord) {
        this(purchaseHistoryRecord.getProducts().get(0), purchaseHistoryRecord.getPurchaseToken(), BillingClient.BillingResponseCode.OK, "");
    }

    private Purchase(String productId, String purchaseToken, int responseCode, String debugMessage) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }
}
