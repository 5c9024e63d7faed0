/*
 * Singleton bridge between Unity game code and the Google Play Billing client. Each public request
 * wraps its work in a BillingRunnable and passes it to executeBillingRequest, which runs it at
 * once when the client is ready, or else connects first and queues requests that arrive while a
 * connection is pending. Asynchronous results go to listener objects that are handed this
 * instance, which also exposes putProduct, putPurchase and the UnityProxyListener for reporting to
 * Unity. initialize must run before other requests because it builds the client they use, and
 * setUnityProxyListener must be called before any outcome is reported.
 */
package com.zalvaza.inapppurchases.google;

import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.zalvaza.inapppurchases.google.data.Product;
import com.zalvaza.inapppurchases.google.data.Purchase;
import com.zalvaza.inapppurchases.google.listeners.AcknowledgeListener;
import com.zalvaza.inapppurchases.google.listeners.ConsumeListener;
import com.zalvaza.inapppurchases.google.listeners.FetchTokenAndConsumePurchaseHistoryListener;
import com.zalvaza.inapppurchases.google.listeners.ProductDetailsResponseListener;
import com.zalvaza.inapppurchases.google.listeners.PurchaseHistoryResponseListener;
import com.zalvaza.inapppurchases.google.listeners.PurchasesUpdatedListener;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

public final class InAppPurchases {

    public static final String TAG = "InAppPurchases";

    /**
     * Created lazily by getInstance and cleared by destroy.
     */
    private static InAppPurchases instance;

    /**
     * Built only in initialize; every other request uses it without creating it.
     */
    private BillingClient billingClient;

    /**
     * True from the start of a connection attempt until setup finishes or the service disconnects;
     * read and written under this object's lock.
     */
    private boolean billingClientConnecting;

    /**
     * Product id whose purchase flow was launched; isOperationInProgress treats a non-null value
     * as busy.
     */
    private String currentlyProcessedProduct;

    private final Map<String, Product> products = new HashMap<>();

    private final Map<String, Purchase> purchases = new HashMap<>();

    private UnityProxyListener unityProxyListener;

    /**
     * Requests waiting on an in-flight connection; they run in arrival order after the request
     * that started it.
     */
    private final Queue<BillingRunnable> runnablesQueue = new LinkedList<>();

    /**
     * One listener shared by every client that initialize builds, so purchase updates always reach
     * the same object.
     */
    private final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener(this);

    private InAppPurchases() {}

    /**
     * When a connection is needed, the runnable runs or fails later from the setup callback rather
     * than within this call.
     */
    private void executeBillingRequest(BillingRunnable runnable) {
        if (billingClient == null || !billingClient.isReady()) {
            startBillingServiceConnection(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Turns a billing response code into its constant name for logs and error messages; an
     * unlisted code such as 99 gives "UNKNOWN(99)", with Locale.US keeping the digits ASCII.
     */
    public static String getBillingResponse(int responseCode) {
        String responseString;

        switch (responseCode) {
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                responseString = "FEATURE_NOT_SUPPORTED";
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                responseString = "SERVICE_DISCONNECTED";
                break;
            case BillingClient.BillingResponseCode.OK:
                responseString = "OK";
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                responseString = "USER_CANCELED";
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                responseString = "SERVICE_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                responseString = "BILLING_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                responseString = "ITEM_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                responseString = "DEVELOPER_ERROR";
                break;
            case BillingClient.BillingResponseCode.ERROR:
                responseString = "ERROR";
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                responseString = "ITEM_ALREADY_OWNED";
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                responseString = "ITEM_NOT_OWNED";
                break;
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                responseString = "SERVICE_TIMEOUT";
                break;
            default:
                responseString = String.format(Locale.US,"UNKNOWN(%d)", responseCode);
                break;
        }

        return responseString;
    }

    /**
     * Synchronized so two threads asking at once cannot each create an instance.
     */
    public static synchronized InAppPurchases getInstance() {
        if (instance == null) {
            instance = new InAppPurchases();
        }

        return instance;
    }

    /**
     * Only one connection attempt runs at a time; later callers are queued behind it. Unity's thread
     * and the main thread both reach the queue and the flag, so both hold this object's lock.
     */
    private synchronized void startBillingServiceConnection(BillingRunnable runnable) {
        Log.i(TAG, "startBillingServiceConnection");

        // A request arriving during a pending attempt waits for that attempt, and its success or
        // error is decided by that attempt's result.
        if (billingClientConnecting) {
            runnablesQueue.add(runnable);
            return;
        }

        // Set before startConnection so requests that arrive during setup are queued rather than
        // starting a second attempt.
        billingClientConnecting = true;

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                Log.i(TAG, "BillingClientStateListener::onBillingServiceDisconnected");
                // Only the flag is cleared here; the next request that finds the client not ready
                // starts a new attempt.
                synchronized (InAppPurchases.this) {
                    billingClientConnecting = false;
                }
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int billingResponseCode = billingResult.getResponseCode();
                Log.i(TAG, "BillingClientStateListener::onBillingSetupFinished billingResponseCode: " + getBillingResponse(billingResponseCode));

                synchronized (InAppPurchases.this) {
                    // On OK the initiating runnable runs first, then queued ones in arrival order;
                    // on any other code each receives onRequestError with the code and its name,
                    // such as BILLING_UNAVAILABLE.
                    if (billingResponseCode == BillingClient.BillingResponseCode.OK) {
                        if (runnable != null) {
                            runnable.run();
                        }

                        while (runnablesQueue.peek() != null) {
                            runnablesQueue.remove().run();
                        }
                    } else {
                        if (runnable != null) {
                            runnable.onRequestError(billingResponseCode, getBillingResponse(billingResponseCode));
                        }

                        while (runnablesQueue.peek() != null) {
                            runnablesQueue.remove().onRequestError(billingResponseCode, getBillingResponse(billingResponseCode));
                        }
                    }

                    // Cleared only after the queue is drained and still under the lock, so no
                    // caller can queue a request after the drain and be left waiting.
                    billingClientConnecting = false;
                }
            }
        });
    }

    public void acknowledge(String productId, String purchaseToken) {
        Log.i(TAG, "acknowledge productId: " + productId + " purchaseToken: " + purchaseToken);

        // A missing token fails at once without contacting the billing service.
        if (purchaseToken == null || purchaseToken.isEmpty()) {
            unityProxyListener.AcknowledgeFailed(productId, "Token is empty");
            return;
        }

        executeBillingRequest(new BillingRunnable(){
            @Override
            public void run() {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchaseToken)
                                .build();
                // The listener gets the product id and token so the outcome can be matched to this
                // purchase.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgeListener(InAppPurchases.this, productId, purchaseToken));
            }

            @Override
            public void onRequestError(int responseCode, String debugMessage) {
                unityProxyListener.AcknowledgeFailed(productId, debugMessage);
            }
        });
    }

    public void consume(String productId, String purchaseToken) {
        Log.i(TAG, "consume productId: " + productId + " purchaseToken: " + purchaseToken);

        // Without a token the purchase history is searched for one instead; failures there are
        // also reported as ConsumeFailed.
        if (purchaseToken == null || purchaseToken.isEmpty()) {
            fetchTokenAndConsume(productId);
            return;
        }

        executeBillingRequest(new BillingRunnable() {

            @Override
            public void run() {
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchaseToken)
                                .build();
                billingClient.consumeAsync(consumeParams, new ConsumeListener(InAppPurchases.this, productId));
            }

            @Override
            public void onRequestError(int responseCode, String debugMessage) {
                unityProxyListener.ConsumeFailed(productId, debugMessage);
            }
        });
    }

    /**
     * Ends the connection and drops the singleton, so the next getInstance builds a fresh object
     * with empty maps and no proxy listener set.
     */
    public void destroy() {
        Log.i(TAG, "destroy");
        billingClient.endConnection();
        instance = null;
    }

    public void fetchTokenAndConsume(String productId) {
        Log.i(TAG, "fetchTokenAndConsume productId: " + productId);
        executeBillingRequest(new BillingRunnable() {

            @Override
            public void run() {
                // Only one-time (INAPP) history is searched; the listener receives the product id
                // to pick out the matching token.
                billingClient.queryPurchaseHistoryAsync(
                        QueryPurchaseHistoryParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                        new FetchTokenAndConsumePurchaseHistoryListener(InAppPurchases.this, productId)
                );

            }

            @Override
            public void onRequestError(int responseCode, String debugMessage) {
                unityProxyListener.ConsumeFailed(productId, debugMessage);
            }
        });
    }

    public String getCurrentlyProcessedProduct() {
        return currentlyProcessedProduct;
    }

    /**
     * Returns a new list each call, so callers cannot change the map; order follows the HashMap
     * and is unspecified.
     */
    public List<Product> getInventory() {
        return new ArrayList<>(products.values());
    }

    public List<Purchase> getPurchases() {
        return new ArrayList<>(purchases.values());
    }

    public UnityProxyListener getUnityProxyListener() {
        return unityProxyListener;
    }

    /**
     * A new client is built only when none exists or the current one is not ready; a ready client
     * reports success at once without reconnecting.
     */
    public void initialize() {
        Log.i(TAG, "initialize");

        if (billingClient == null || !billingClient.isReady()) {
            billingClient = BillingClient.newBuilder(UnityPlayer.currentActivity)
                    .enablePendingPurchases()
                    .setListener(purchasesUpdatedListener)
                    .build();

            // The connection result is reported to Unity as InitializeSucceeded, or as
            // InitializeFailed with the response code name.
            startBillingServiceConnection(new BillingRunnable() {

                @Override
                public void run() {
                    unityProxyListener.InitializeSucceeded();
                }

                @Override
                public void onRequestError(int responseCode, String debugMessage) {
                    unityProxyListener.InitializeFailed(debugMessage);
                }
            });
        } else {
            unityProxyListener.InitializeSucceeded();
        }
    }

    public boolean isOperationInProgress() {
        Log.i(TAG, "isOperationInProgress");
        // Reports busy while a purchase flow is marked or while the client is not connected.
        return currentlyProcessedProduct != null || !billingClient.isReady();
    }

    /**
     * Plain purchase with no subscription being replaced.
     */
    public void purchase(String productId) {
        purchase(productId, null, null);
    }

    public void purchase(String productId, String oldProductId, String oldPurchaseToken) {
        Log.i(TAG, "purchase productId: " + productId + " oldProductId: " + oldProductId + " oldPurchaseToken: " + oldPurchaseToken);

        executeBillingRequest(new BillingRunnable() {
            @Override
            public void onRequestError(int responseCode, String debugMessage) {
                // Clears the marker so isOperationInProgress stops reporting busy after a failed
                // attempt.
                currentlyProcessedProduct = null;
                unityProxyListener.PurchaseUpdated(new Purchase(productId, responseCode, debugMessage));
            }

            @Override
            public void run() {
                ProductDetails productDetails = null;

                try {
                    // For an unknown id get returns null and this field access throws before
                    // productDetails is assigned, which the catch reports as ITEM_UNAVAILABLE.
                    productDetails = products.get(productId).productDetails;

                    BillingFlowParams.ProductDetailsParams.Builder paramsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder();
                    paramsBuilder.setProductDetails(productDetails);

                    // Subscriptions need an offer token; the first listed offer is used.
                    if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
                        paramsBuilder.setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken());
                    }

                    BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(Collections.singletonList(paramsBuilder.build()));

                    // A replacement is set only when both the old id and old token are non-empty,
                    // and only the token is passed on to the billing flow.
                    if (oldProductId != null && !oldProductId.isEmpty() && oldPurchaseToken != null && !oldPurchaseToken.isEmpty()) {
                        BillingFlowParams.SubscriptionUpdateParams.Builder updateBuilder = BillingFlowParams.SubscriptionUpdateParams.newBuilder();
                        updateBuilder.setOldPurchaseToken(oldPurchaseToken);
                        builder.setSubscriptionUpdateParams(updateBuilder.build());
                    }

                    // Marked before launching so the flow counts as in progress; it stays set
                    // until the error path or setCurrentlyProcessedProduct changes it.
                    currentlyProcessedProduct = productId;
                    billingClient.launchBillingFlow(UnityPlayer.currentActivity, builder.build());
                } catch (Exception e) {
                    // A null productDetails means the lookup failed; otherwise the failure came
                    // later, for example from a subscription with no offers or from launching the
                    // flow.
                    if (productDetails == null) {
                        Log.e(TAG, String.format("No ProductDetails found for productId %s, possible misconfiguration in Google Play Console", productId), e);
                        onRequestError(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "Couldn't find any configured products matching given productId");
                    } else {
                        Log.e(TAG, String.format("Exception caught while launching purchase flow for productId %s, aborting.", productId), e);
                        onRequestError(BillingClient.BillingResponseCode.ERROR, "Exception caught while launching purchase flow, please refer to native logs for more information.");
                    }
                }
            }
        });
    }

    /**
     * Keyed by productId, so adding the same id again replaces the earlier entry.
     */
    public void putProduct(Product product) {
        products.put(product.productId, product);
    }

    /**
     * Keyed by purchase token, so a repeated report of the same purchase replaces the earlier
     * entry.
     */
    public void putPurchase(Purchase purchase) {
        purchases.put(purchase.purchaseToken, purchase);
    }

    /**
     * Ids are split by type because each queryProductDetailsAsync call here carries a single
     * product type.
     */
    public void queryInventory(String[] oneTimeProductIds, String[] subscriptionProductIds) {
        Log.i(TAG, "queryInventory");
        executeBillingRequest(new BillingRunnable() {
            @Override
            public void onRequestError(int responseCode, String debugMessage) {
                unityProxyListener.QueryInventoryFailed(debugMessage);
            }

            @Override
            public void run() {
                List<QueryProductDetailsParams.Product> oneTimeProducts = new ArrayList<>();
                for (String productId : oneTimeProductIds) {
                    oneTimeProducts.add(
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(productId)
                                    .setProductType(BillingClient.ProductType.INAPP)
                                    .build()
                    );
                }

                // One expected response per non-empty list: three one-time ids and no subscription
                // ids give 1, and both lists non-empty give 2.
                int expectedResponses = oneTimeProducts.size() > 0 ? 1 : 0;

                List<QueryProductDetailsParams.Product> subscriptionProducts = new ArrayList<>();
                for (String productId : subscriptionProductIds) {
                    subscriptionProducts.add(
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(productId)
                                    .setProductType(BillingClient.ProductType.SUBS)
                                    .build()
                    );
                }

                expectedResponses = subscriptionProducts.size() > 0 ? expectedResponses + 1 : expectedResponses;

                ProductDetailsResponseListener productDetailsResponseListener = new ProductDetailsResponseListener(InAppPurchases.this);
                // The count is set before either query is sent, so the listener knows how many
                // callbacks to wait for even if the first arrives quickly.
                productDetailsResponseListener.waitForResponses(expectedResponses);

                if (oneTimeProducts.size() > 0) {
                    billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(oneTimeProducts).build(), productDetailsResponseListener);
                }

                if (subscriptionProducts.size() > 0) {
                    billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(subscriptionProducts).build(), productDetailsResponseListener);
                }
            }
        });
    }

    public void queryPurchases() {
        Log.i(TAG, "queryPurchases");

        // Sent before any connection attempt, so Unity sees it ahead of QueryPurchasesFailed or
        // any result.
        unityProxyListener.QueryPurchasesStarted();

        executeBillingRequest(new BillingRunnable() {
            @Override
            public void onRequestError(int responseCode, String debugMessage) {
                unityProxyListener.QueryPurchasesFailed(debugMessage);
            }

            @Override
            public void run() {
                PurchaseHistoryResponseListener purchaseHistoryResponseListener = new PurchaseHistoryResponseListener(InAppPurchases.this);
                // Two history queries, one per product type, both report into this single
                // listener.
                purchaseHistoryResponseListener.waitForResponses(2);

                billingClient.queryPurchaseHistoryAsync(
                        QueryPurchaseHistoryParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                        purchaseHistoryResponseListener);

                billingClient.queryPurchaseHistoryAsync(
                        QueryPurchaseHistoryParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                        purchaseHistoryResponseListener);
            }
        });
    }

    /**
     * Passing null ends the busy state that isOperationInProgress reports for a purchase flow.
     */
    public void setCurrentlyProcessedProduct(String currentlyProcessedProduct) {
        this.currentlyProcessedProduct = currentlyProcessedProduct;
    }

    public void setUnityProxyListener(UnityProxyListener unityProxyListener) {
        this.unityProxyListener = unityProxyListener;
    }

    /**
     * run performs the request on a connected client; onRequestError reports to Unity instead when
     * the connection fails, and purchase also uses it for a failed launch.
     */
    private interface BillingRunnable extends Runnable {

        void onRequestError(int responseCode, String debugMessage);
    }
}
