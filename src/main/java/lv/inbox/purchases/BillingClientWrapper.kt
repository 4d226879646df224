/*
 * Wraps the Play Billing client to query subscription product details and launch a purchase flow,
 * reporting results through two listener interfaces. Both queryProducts and purchase go through
 * onConnected, which opens a connection and runs the work only after setup returns OK. Purchase
 * outcomes arrive asynchronously in onPurchasesUpdated, because the client is built with this
 * object as its listener, and are forwarded to onPurchaseListener. closeConnection ends the
 * client's connection.
 */
package lv.inbox.purchases

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams

internal class BillingClientWrapper(context: Context) : PurchasesUpdatedListener {

    companion object {
        const val TAG = "BillingClientWrapper"
    }

    interface OnPurchaseListener {
        fun onPurchaseSuccess(purchase: Purchase?)
        fun onPurchaseFailure(error: Error)
    }

    /**
     * Setting this object as listener routes every purchase update into onPurchasesUpdated, and
     * pending purchases are enabled.
     */
    private val billingClient = BillingClient.newBuilder(context)
        .enablePendingPurchases()
        .setListener(this)
        .build()

    /**
     * Receives purchase outcomes; while it is null, updates reaching onPurchasesUpdated are
     * dropped.
     */
    var onPurchaseListener: OnPurchaseListener? = null

    /**
     * Uses the token of the first subscription offer in productDetails, and passes transactionId
     * as both the account and the profile id to tag the purchase.
     */
    fun purchase(activity: Activity, productDetails: ProductDetails, transactionId: String) {
        onConnected {
            // The launch runs inside the connection callback, so it is moved onto the activity's
            // UI thread.
            activity.runOnUiThread {
                billingClient.launchBillingFlow(
                    activity,
                    BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(
                            listOf(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetails)
                                    .setOfferToken(productDetails.subscriptionOfferDetails?.get(
                                        0)?.offerToken!!)
                                    .build()
                            )
                        )
                        .setObfuscatedAccountId(transactionId)
                        .setObfuscatedProfileId(transactionId)
                        .build()
                )
            }
        }
    }

    /**
     * Queries one fixed subscription product; an OK response goes to onSuccess with the returned
     * list, and any other code goes to onFailure with that code and its debug message.
     */
    fun queryProducts(listener: OnQueryProductsListener) {
        queryProductsForType(
            listOf(
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId("17d0d710_c71a_1e54_b5da_ede5a83276a8")
                .setProductType(BillingClient.ProductType.SUBS)
                .build(),
        )) { billingResult, productDetailsList ->

            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                listener.onSuccess(productDetailsList)
            } else {
                listener.onFailure(Error(billingResult.responseCode, billingResult.debugMessage))
            }
        }
    }

    fun queryProductsForType(
        products: List<QueryProductDetailsParams.Product>,
        listener: ProductDetailsResponseListener
    ) {
        // The listener is called asynchronously, and only if connection setup succeeds.
        onConnected {
            billingClient.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder()
                    .setProductList(products)
                    .build(),
                listener
            )
        }
    }

    fun closeConnection() {
        billingClient.endConnection()
    }

    /**
     * Each call starts a connection anew. The function runs only when setup reports OK, so after
     * any other setup result the work never runs and its listener is never called.
     */
    fun onConnected(function: () -> Unit) {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    function()
                }
            }

            override fun onBillingServiceDisconnected() {
                // Nothing to do; the next call starts a new connection.
            }
        })
    }

    /**
     * Listener which is notified of purchase updates.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        // OK with a null list reports success with no purchase. With a list, each purchase is
        // processed in order, and an exception from processing or from the listener is reported as
        // a failure carrying the OK result's code.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            if (purchases == null) {
                onPurchaseListener?.onPurchaseSuccess(null)
                return
            }

            try {
                purchases.forEach {
                    processPurchase(it)
                }
            } catch (e: Exception) {
                onPurchaseListener?.onPurchaseFailure(error(billingResult))
            }
        } else {
            onPurchaseListener?.onPurchaseFailure(error(billingResult))
        }
    }

    fun error(result: BillingResult): Error = Error(result.responseCode, result.debugMessage)

    /**
     * Only purchases in the PURCHASED state are reported; pending ones produce no callback.
     */
    fun processPurchase(purchase: Purchase) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            onPurchaseListener?.onPurchaseSuccess(purchase)
        }
    }

    interface OnQueryProductsListener {
        fun onSuccess(productDetails: List<ProductDetails>)
        fun onFailure(error: Error)
    }

    class Error(val responseCode: Int, val debugMessage: String)

}
