// Stand-in for Google Play Billing, which no registry here serves: only the members that PurchaseActivityT
// calls. It stands for the store and answers unpaid: it holds no products and no purchases until a test's own
// call adds them to BillingClient.products or BillingClient.purchases, and it answers from what it holds, later,
// on the main thread.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {
    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_ALREADY_OWNED = 7
    }

    object ProductType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun enablePendingPurchases() = this
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun build() = BillingClient(listener)
    }

    var isReady = false
        private set

    /**
     * Setup always reports OK here, and onBillingServiceDisconnected is never called; the real
     * client binds to the Play Store service and can fail or disconnect.
     */
    fun startConnection(listener: BillingClientStateListener) = answer {
        isReady = true
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun endConnection() {
        isReady = false
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val ids = params.productList.map { it.productId }
        answer { listener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK), products.filter { it.productId in ids }) }
    }

    /**
     * Returns every held purchase and ignores the product type; the real client returns only
     * purchases of the requested type.
     */
    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) = answer {
        listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), purchases.toList())
    }

    /** A user who closes the payment sheet cancels; a purchase a test added for the product is bought or owned. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        // No purchase screen is shown and the activity is unused; the real client opens Google
        // Play's purchase UI.
        val ids = params.productDetailsParamsList.map { it.productDetails.productId }
        val purchase = purchases.firstOrNull { it.products.any(ids::contains) }
        answer {
            when {
                purchase == null -> listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
                purchase.isAcknowledged -> listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED), null)
                else -> listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), mutableListOf(purchase))
            }
        }
        return BillingResult(BillingResponseCode.OK)
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) = answer {
        // Acknowledges only in the shared list; the real client sends the acknowledgement to
        // Google Play.
        purchases.filter { it.purchaseToken == params.purchaseToken }.forEach { it.isAcknowledged = true }
        listener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.OK))
    }

    private fun answer(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    companion object {
        /** What the store holds; empty unless a test adds to it. */
        val products = mutableListOf<ProductDetails>()
        val purchases = mutableListOf<Purchase>()

        fun newBuilder(context: Context) = Builder()
    }
}

class BillingResult(val responseCode: Int, val debugMessage: String = "")

class ProductDetails(val productId: String, priceCurrencyCode: String, formattedPrice: String) {
    class OneTimePurchaseOfferDetails(val priceCurrencyCode: String, val formattedPrice: String)
    class SubscriptionOfferDetails(val offerToken: String)

    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails? = OneTimePurchaseOfferDetails(priceCurrencyCode, formattedPrice)
    val subscriptionOfferDetails: List<SubscriptionOfferDetails>? = null
}

class Purchase(
    val products: List<String>,
    val purchaseState: Int,
    val originalJson: String,
    val signature: String,
    val purchaseToken: String,
) {
    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }

    /**
     * Writable here so tests can mark a purchase acknowledged; the real Purchase only offers
     * isAcknowledged() for reading.
     */
    var isAcknowledged = false
}

// The parameter classes below serve as their own builders: newBuilder() gives an empty one, build() gives it back.
class QueryProductDetailsParams private constructor() {
    var productList = listOf<Product>()
        private set

    fun setProductList(productList: List<Product>) = apply { this.productList = productList }
    fun build() = this

    class Product private constructor() {
        var productId = ""
            private set

        fun setProductId(productId: String) = apply { this.productId = productId }
        fun setProductType(productType: String) = this
        fun build() = this

        companion object {
            fun newBuilder() = Product()
        }
    }

    companion object {
        fun newBuilder() = QueryProductDetailsParams()
    }
}

class QueryPurchasesParams private constructor() {
    fun setProductType(productType: String) = this
    fun build() = this

    companion object {
        fun newBuilder() = QueryPurchasesParams()
    }
}

class BillingFlowParams private constructor() {
    var productDetailsParamsList = listOf<ProductDetailsParams>()
        private set

    fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { productDetailsParamsList = list }
    fun build() = this

    class ProductDetailsParams private constructor() {
        lateinit var productDetails: ProductDetails
            private set

        fun setProductDetails(productDetails: ProductDetails) = apply { this.productDetails = productDetails }
        fun setOfferToken(offerToken: String) = this
        fun build() = this

        companion object {
            fun newBuilder() = ProductDetailsParams()
        }
    }

    companion object {
        fun newBuilder() = BillingFlowParams()
    }
}

class AcknowledgePurchaseParams private constructor() {
    var purchaseToken = ""
        private set

    fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
    fun build() = this

    companion object {
        fun newBuilder() = AcknowledgePurchaseParams()
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: List<ProductDetails>)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}
