// Stand-in for Google Play Billing (the library and the store are not served here), with only the
// classes and members the plug-in calls. The product catalog is the properties file
// (productId=inapp or subs) named by the system property "billing.catalog"; without one, setup
// answers BILLING_UNAVAILABLE. Every answer comes on the main looper. A billing flow answers
// USER_CANCELED (unpaid) unless a test has called payNextFlow().
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.Properties
import java.util.UUID

class BillingResult(val responseCode: Int, val debugMessage: String = "")

class ProductDetails(val productId: String, val productType: String, val subscriptionOfferDetails: List<SubscriptionOfferDetails>?) {
    class SubscriptionOfferDetails(val offerToken: String)
}

class Purchase(val products: List<String>, val purchaseToken: String, internal val productType: String)

class PurchaseHistoryRecord(val products: List<String>, val purchaseToken: String)

interface BillingClientStateListener {
    fun onBillingServiceDisconnected()
    fun onBillingSetupFinished(billingResult: BillingResult)
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: List<ProductDetails>)
}

interface PurchaseHistoryResponseListener {
    fun onPurchaseHistoryResponse(billingResult: BillingResult, purchaseHistoryRecordList: List<PurchaseHistoryRecord>?)
}

interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}

class AcknowledgePurchaseParams(val purchaseToken: String) {
    class Builder {
        private var purchaseToken = ""
        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
        fun build() = AcknowledgePurchaseParams(purchaseToken)
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class ConsumeParams(val purchaseToken: String) {
    class Builder {
        private var purchaseToken = ""
        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
        fun build() = ConsumeParams(purchaseToken)
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class QueryPurchaseHistoryParams(val productType: String) {
    class Builder {
        private var productType = ""
        fun setProductType(productType: String) = apply { this.productType = productType }
        fun build() = QueryPurchaseHistoryParams(productType)
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class QueryProductDetailsParams(val productList: List<Product>) {
    class Product(val productId: String, val productType: String) {
        class Builder {
            private var productId = ""
            private var productType = ""
            fun setProductId(productId: String) = apply { this.productId = productId }
            fun setProductType(productType: String) = apply { this.productType = productType }
            fun build() = Product(productId, productType)
        }

        companion object {
            @JvmStatic fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var productList = emptyList<Product>()
        fun setProductList(productList: List<Product>) = apply { this.productList = productList }
        fun build() = QueryProductDetailsParams(productList)
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class BillingFlowParams(val productDetailsParamsList: List<ProductDetailsParams>, val subscriptionUpdateParams: SubscriptionUpdateParams?) {
    class ProductDetailsParams(val productDetails: ProductDetails, val offerToken: String?) {
        class Builder {
            private var productDetails: ProductDetails? = null
            private var offerToken: String? = null
            fun setProductDetails(productDetails: ProductDetails) = apply { this.productDetails = productDetails }
            fun setOfferToken(offerToken: String) = apply { this.offerToken = offerToken }
            fun build() = ProductDetailsParams(productDetails!!, offerToken)
        }

        companion object {
            @JvmStatic fun newBuilder() = Builder()
        }
    }

    class SubscriptionUpdateParams(val oldPurchaseToken: String) {
        class Builder {
            private var oldPurchaseToken = ""
            fun setOldPurchaseToken(oldPurchaseToken: String) = apply { this.oldPurchaseToken = oldPurchaseToken }
            fun build() = SubscriptionUpdateParams(oldPurchaseToken)
        }

        companion object {
            @JvmStatic fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var productDetailsParamsList = emptyList<ProductDetailsParams>()
        private var subscriptionUpdateParams: SubscriptionUpdateParams? = null
        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { productDetailsParamsList = list }
        fun setSubscriptionUpdateParams(params: SubscriptionUpdateParams) = apply { subscriptionUpdateParams = params }
        fun build() = BillingFlowParams(productDetailsParamsList, subscriptionUpdateParams)
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class BillingClient private constructor(private val purchasesUpdatedListener: PurchasesUpdatedListener) {

    object BillingResponseCode {
        const val SERVICE_TIMEOUT = -3
        const val FEATURE_NOT_SUPPORTED = -2
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    object ProductType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    class Builder {
        private var listener: PurchasesUpdatedListener? = null
        /**
         * This does nothing in the stub, while the real builder refuses to build a client unless
         * pending purchases were enabled.
         */
        fun enablePendingPurchases() = this
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun build() = BillingClient(listener!!)
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var catalog: Properties? = null

    var isReady = false
        private set

    /**
     * Here setup only reads the catalog, and the stub never calls onBillingServiceDisconnected,
     * which the real client calls when its service connection drops.
     */
    fun startConnection(listener: BillingClientStateListener) {
        mainHandler.post {
            catalog = System.getProperty(CATALOG_PROPERTY)?.let(::File)?.takeIf { it.isFile }
                ?.let { file -> Properties().apply { file.reader().use { load(it) } } }
            isReady = catalog != null
            listener.onBillingSetupFinished(BillingResult(if (isReady) BillingResponseCode.OK else BillingResponseCode.BILLING_UNAVAILABLE))
        }
    }

    fun endConnection() {
        isReady = false
    }

    /**
     * Answers OK even before setup or after endConnection, where the real client answers
     * SERVICE_DISCONNECTED; with no catalog, it returns no details.
     */
    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val details = params.productList.filter { catalog?.getProperty(it.productId) == it.productType }.map {
            val offers = if (it.productType == ProductType.SUBS) listOf(ProductDetails.SubscriptionOfferDetails("offer-" + it.productId)) else null
            ProductDetails(it.productId, it.productType, offers)
        }
        mainHandler.post { listener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK), details) }
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val productDetails = params.productDetailsParamsList[0].productDetails
        val paid = nextFlowPays
        nextFlowPays = false
        mainHandler.post {
            if (!paid) {
                purchasesUpdatedListener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
                return@post
            }
            params.subscriptionUpdateParams?.let { owned.remove(it.oldPurchaseToken) }
            val purchase = Purchase(listOf(productDetails.productId), UUID.randomUUID().toString(), productDetails.productType)
            owned[purchase.purchaseToken] = purchase
            purchasesUpdatedListener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(purchase))
        }
        return BillingResult(BillingResponseCode.OK)
    }

    /**
     * Lists only purchases the account still owns, while the real history also returns the latest
     * purchase of products already consumed or expired. It also skips the ready check that the
     * real client makes.
     */
    fun queryPurchaseHistoryAsync(params: QueryPurchaseHistoryParams, listener: PurchaseHistoryResponseListener) {
        mainHandler.post {
            val records = owned.values.filter { it.productType == params.productType }.map { PurchaseHistoryRecord(it.products, it.purchaseToken) }
            listener.onPurchaseHistoryResponse(BillingResult(BillingResponseCode.OK), records)
        }
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        mainHandler.post { listener.onAcknowledgePurchaseResponse(ownedResult(params.purchaseToken in owned)) }
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        mainHandler.post { listener.onConsumeResponse(ownedResult(owned.remove(params.purchaseToken) != null), params.purchaseToken) }
    }

    private fun ownedResult(owned: Boolean) = BillingResult(if (owned) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED)

    companion object {
        const val CATALOG_PROPERTY = "billing.catalog"

        /** What the store's account owns, by purchase token. */
        private val owned = LinkedHashMap<String, Purchase>()
        private var nextFlowPays = false

        @JvmStatic fun newBuilder(context: Context) = Builder()

        /** For tests only: the next billing flow pays instead of being cancelled. */
        @JvmStatic fun payNextFlow() {
            nextFlowPays = true
        }
    }
}
