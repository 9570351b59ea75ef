/*
 * Runs Play Billing for one-time products and answers Unity through NotificationSender. Each
 * public call first goes through connect, which uses the client at once if it is ready and
 * connects it otherwise, and then through queryDetails when product details are needed. A purchase
 * started by buyProduct ends later in onPurchasesUpdated, which consumes each purchased item
 * before telling Unity, so the same product can be bought again. All of these calls share the one
 * lazy client, whose purchase listener is this object.
 */
package com.km.adsdk.google_pay

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.km.adsdk.application.AppConfig
import com.km.adsdk.data.DataRepository
import com.km.adsdk.data.model.unity_callback.UnityResult
import com.km.adsdk.utils.LogUtils
import com.km.adsdk.utils.NotificationSender

/**
 * In-app purchases through Google Play Billing, of the products that the init config names. Each result reaches
 * Unity: km_didQueryProductList, km_didBuyProduct (a purchase is consumed, then told), km_didRestorePurchases
 * (owned purchases, acknowledged); a failure carries Play Billing's response code and message.
 */
object GooglePayManager : PurchasesUpdatedListener {
    private const val TAG = "GooglePayManager"
    /**
     * The names of the Unity methods that each kind of result is sent to.
     */
    private const val DID_QUERY = "km_didQueryProductList"
    private const val DID_BUY = "km_didBuyProduct"
    private const val DID_RESTORE = "km_didRestorePurchases"

    /**
     * Built on first use. Pending purchases of one-time products are enabled; a pending purchase
     * is not yet PURCHASED, so onPurchasesUpdated and restorePurchases leave it alone.
     */
    private val client: BillingClient by lazy {
        BillingClient.newBuilder(AppConfig.getApplication())
            .setListener(this)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build()
    }

    @JvmStatic
    fun getInstance(): GooglePayManager = this

    /**
     * Logs Play's response code and debug message, then sends both to Unity under method as
     * UnityResult(code, message) JSON.
     */
    private fun sendFailure(method: String, result: BillingResult) {
        LogUtils.e(TAG, "$method: ${result.responseCode} ${result.debugMessage}")
        NotificationSender.sendMessage(method, UnityResult(result.responseCode, result.debugMessage).toJson())
    }

    /**
     * Runs onReady at once when the client is ready. Otherwise it connects and runs onReady only
     * if setup answers OK, and a failed setup is reported under method.
     */
    private fun connect(method: String, onReady: () -> Unit) {
        if (client.isReady) {
            onReady()
            return
        }
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (result.responseCode == BillingResponseCode.OK) onReady() else sendFailure(method, result)
            }

            // A lost connection is only logged; the next call reconnects, because connect checks
            // isReady every time.
            override fun onBillingServiceDisconnected() {
                LogUtils.w(TAG, "billing service disconnected")
            }
        })
    }

    /**
     * Asks Play for the details of the given ids as INAPP products and passes the list to
     * onDetails; a failed query goes to Unity under method.
     */
    private fun queryDetails(method: String, productIds: List<String>, onDetails: (List<ProductDetails>) -> Unit) = connect(method) {
        val products = productIds.map {
            QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(ProductType.INAPP).build()
        }
        val params = QueryProductDetailsParams.newBuilder().setProductList(products).build()
        client.queryProductDetailsAsync(params) { result, details ->
            if (result.responseCode == BillingResponseCode.OK) onDetails(details.productDetailsList) else sendFailure(method, result)
        }
    }

    /**
     * The ids come from the init config's productIds, and a missing config gives an empty list.
     * The optional callback gets the raw details before Unity gets each product's id, title and
     * price.
     */
    fun queryProductList(callback: ((List<ProductDetails>) -> Unit)?) {
        queryDetails(DID_QUERY, DataRepository.dataModel?.productIds.orEmpty()) { details ->
            callback?.invoke(details)
            val products = details.map {
                // The price is null when a product has no one-time offer.
                mapOf("productId" to it.productId, "title" to it.title, "price" to it.oneTimePurchaseOfferDetails?.formattedPrice)
            }
            NotificationSender.sendMessage(DID_QUERY, UnityResult(0, products).toJson())
        }
    }

    /**
     * Looks up the single product, then opens Play's purchase screen on activity. The purchase
     * itself is reported later by onPurchasesUpdated, not here.
     */
    fun buyProduct(productId: String, activity: Activity) {
        queryDetails(DID_BUY, listOf(productId)) { details ->
            val product = details.firstOrNull()
            // If Play returns no details for the id, Unity gets ITEM_UNAVAILABLE with the id
            // itself as data.
            if (product == null) {
                NotificationSender.sendMessage(DID_BUY, UnityResult(BillingResponseCode.ITEM_UNAVAILABLE, productId).toJson())
                return@queryDetails
            }
            val productParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product).build()
            val result = client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(productParams)).build())
            // Only a launch that fails is answered here; a launch that succeeds waits for the
            // purchase update.
            if (result.responseCode != BillingResponseCode.OK) {
                sendFailure(DID_BUY, result)
            }
        }
    }

    /**
     * Every result other than OK, such as a user's cancel, goes to Unity as a km_didBuyProduct
     * failure. A null list is reported the same way.
     */
    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        if (result.responseCode != BillingResponseCode.OK || purchases == null) {
            sendFailure(DID_BUY, result)
            return
        }
        // Only purchased items are consumed. Unity hears of each one after its own consume
        // finishes, so an update with two purchased items sends two messages.
        purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }.forEach { purchase ->
            client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()) { consumed, _ ->
                if (consumed.responseCode == BillingResponseCode.OK) {
                    NotificationSender.sendMessage(DID_BUY, UnityResult(0, purchaseInfo(purchase)).toJson())
                } else {
                    sendFailure(DID_BUY, consumed)
                }
            }
        }
    }

    /**
     * Lists the owned INAPP purchases and acknowledges any that are not yet acknowledged.
     */
    fun restorePurchases() = connect(DID_RESTORE) {
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(ProductType.INAPP).build()) { result, purchases ->
            if (result.responseCode != BillingResponseCode.OK) {
                sendFailure(DID_RESTORE, result)
                return@queryPurchasesAsync
            }
            val owned = purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
            // The result of an acknowledgement is only logged. Unity gets the owned list at once,
            // without waiting for these calls to finish.
            owned.filterNot { it.isAcknowledged }.forEach {
                client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(it.purchaseToken).build()) { ack ->
                    LogUtils.i(TAG, "acknowledged ${it.products}: ${ack.responseCode}")
                }
            }
            NotificationSender.sendMessage(DID_RESTORE, UnityResult(0, owned.map(::purchaseInfo)).toJson())
        }
    }

    /**
     * What Unity receives for each purchase: its product ids, order id and purchase token.
     */
    private fun purchaseInfo(purchase: Purchase) =
        mapOf("productIds" to purchase.products, "orderId" to purchase.orderId, "purchaseToken" to purchase.purchaseToken)
}
