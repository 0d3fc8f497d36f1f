/*
 * Connects to Google Play Billing as soon as the repository is constructed, loads product details
 * for the monthly, yearly and lifetime products once connected, and launches purchase flows for
 * them. The connection flag and the product list are exposed as StateFlows. Both gate
 * launchPurchaseFlow, which returns a locally built BillingResult instead of launching when either
 * is missing. Purchase results from Play are only logged. subscriptionState changes only through
 * updateSubscriptionStateManually, and isPro and the display name read that state.
 */
package com.obmetia.pickupcode.android.data.billing

import android.app.Activity
import android.content.Context
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.obmetia.pickupcode.android.domain.model.SubscriptionState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Google Play 结算仓库
 *
 * 会员状态只由服务器的结论写入（updateSubscriptionStateManually），Play 的购买结果本身不开通会员。
 */
class BillingRepository(context: Context) : PurchasesUpdatedListener {

    companion object {
        private const val TAG = "BillingRepository"
        /**
         * Product ids sent to Play. The two subscriptions are queried as SUBS and lifetime as
         * INAPP, in separate requests.
         */
        private val SUBSCRIPTION_PRODUCTS = listOf("monthly", "yearly")
        private const val LIFETIME_PRODUCT = "lifetime"
    }

    /**
     * Starts as FREE; updateSubscriptionStateManually is its only writer.
     */
    private val _subscriptionState = MutableStateFlow(SubscriptionState.FREE)
    val subscriptionState: StateFlow<SubscriptionState> = _subscriptionState.asStateFlow()

    private val _productDetails = MutableStateFlow<List<ProductDetails>>(emptyList())
    val productDetails: StateFlow<List<ProductDetails>> = _productDetails.asStateFlow()

    private val _isConnected = MutableStateFlow(false)
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()

    /**
     * Built from applicationContext. The billing library requires pending purchases to be enabled
     * before build(), here for one-time products.
     */
    private val billingClient = BillingClient.newBuilder(context.applicationContext)
        .setListener(this)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()

    init {
        // The connection starts in the constructor. Until setup reports OK, or after a disconnect,
        // isConnected is false and launchPurchaseFlow returns BILLING_UNAVAILABLE.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                Log.d(TAG, "结算服务连接结果: ${result.responseCode} ${result.debugMessage}")
                _isConnected.value = result.responseCode == BillingClient.BillingResponseCode.OK
                // Products are queried only after a successful setup.
                if (_isConnected.value) queryProducts()
            }

            override fun onBillingServiceDisconnected() {
                _isConnected.value = false
            }
        })
    }

    private fun queryProducts() {
        val products = SUBSCRIPTION_PRODUCTS.map { product(it, BillingClient.ProductType.SUBS) } +
            product(LIFETIME_PRODUCT, BillingClient.ProductType.INAPP)
        // Play needs all products in one query to share a type, so they are grouped by the type in
        // each pair's second. This gives one SUBS request for monthly and yearly, and one INAPP
        // request for lifetime.
        products.groupBy { it.second }.forEach { (_, group) ->
            val params = QueryProductDetailsParams.newBuilder().setProductList(group.map { it.first }).build()
            billingClient.queryProductDetailsAsync(params) { result, details ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    // The two callbacks can arrive in either order. Appending and then
                    // deduplicating by productId keeps both groups' results, and a repeated query
                    // keeps the older entry rather than adding a duplicate.
                    _productDetails.value = (_productDetails.value + details).distinctBy { it.productId }
                }
            }
        }
    }

    /**
     * Pairs the built Product with its type string so that queryProducts can group by type.
     */
    private fun product(id: String, type: String) =
        QueryProductDetailsParams.Product.newBuilder().setProductId(id).setProductType(type).build() to type

    /**
     * 发起 Play 购买；未连接或商品不可用时直接返回对应的结果，不开通任何会员
     */
    suspend fun launchPurchaseFlow(activity: Activity, productId: String): BillingResult {
        // Returns BILLING_UNAVAILABLE while disconnected, and ITEM_UNAVAILABLE when the id is not
        // among the loaded details. In both cases the Play sheet is not opened.
        if (!_isConnected.value) {
            return result(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, "Google Play 结算不可用")
        }
        val details = _productDetails.value.firstOrNull { it.productId == productId }
            ?: return result(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "商品不可用: $productId")
        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details)
        // A subscription needs an offer token, and the first offer is used. One-time products have
        // no subscriptionOfferDetails, so no token is set for lifetime.
        details.subscriptionOfferDetails?.firstOrNull()?.let { productParams.setOfferToken(it.offerToken) }
        val params = BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(productParams.build())).build()
        // This result only says whether the flow launched; the purchase outcome arrives later in
        // onPurchasesUpdated.
        return billingClient.launchBillingFlow(activity, params)
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        // 购买需经服务器确认后才开通会员，这里只记录
        Log.d(TAG, "购买结果: ${result.responseCode}, 订单数: ${purchases?.size ?: 0}")
    }

    /**
     * FREE_TRIAL also counts as Pro here.
     */
    fun isPro(): Boolean = _subscriptionState.value != SubscriptionState.FREE

    fun getSubscriptionDisplayName(): String = when (_subscriptionState.value) {
        SubscriptionState.FREE -> "免费版"
        SubscriptionState.FREE_TRIAL -> "试用版"
        SubscriptionState.PRO_WEEKLY -> "Pro 周会员"
        SubscriptionState.PRO_MONTHLY -> "Pro 月会员"
        SubscriptionState.PRO_YEARLY -> "Pro 年会员"
        SubscriptionState.PRO_LIFETIME -> "Pro 永久会员"
    }

    fun updateSubscriptionStateManually(state: SubscriptionState) {
        _subscriptionState.value = state
    }

    /**
     * Builds a BillingResult locally, so callers handle early exits the same way as Play's own
     * results.
     */
    private fun result(code: Int, message: String): BillingResult =
        BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build()
}
