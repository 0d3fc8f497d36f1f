/*
 * Drives the subscription screen. It starts Google Play purchases through BillingRepository, runs
 * Alipay orders end to end through AlipayApiService and the Alipay repository, and keeps a local
 * membership state in step with the server. At startup it restores the cached membership, retries
 * any unfinished Alipay order saved in settings, and then forces a server sync. Later syncs are
 * rate-limited by a last-sync timestamp kept both in memory and in settings. Every membership
 * change goes through applyLocalSubscription, which updates the billing state, the expiry and
 * activation-method flows, the cached copy and the WeChat helper together. Three in-memory flags
 * stop payment, order recovery and sync runs from overlapping.
 */
package com.obmetia.pickupcode.android.presentation.viewmodel

import android.app.Activity
import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.android.billingclient.api.ProductDetails
import com.obmetia.pickupcode.android.data.alipay.AlipayPaymentResult
import com.obmetia.pickupcode.android.data.alipay.AlipayPaymentState
import com.obmetia.pickupcode.android.data.billing.BillingRepository
import com.obmetia.pickupcode.android.data.local.SettingsRepository
import com.obmetia.pickupcode.android.data.network.AlipayApiService
import com.obmetia.pickupcode.android.data.network.ApiException
import com.obmetia.pickupcode.android.data.network.NetworkException
import com.obmetia.pickupcode.android.data.remote.ApiManager
import com.obmetia.pickupcode.android.data.remote.UserSubscriptionResponse
import com.obmetia.pickupcode.android.domain.model.CachedSubscription
import com.obmetia.pickupcode.android.domain.model.PendingAlipayOrder
import com.obmetia.pickupcode.android.domain.model.SubscriptionState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.LinkedHashSet
import kotlin.coroutines.resume

/**
 * Only billingRepository is required. When settingsRepository is null, the price check always
 * passes, no pending order or cache is stored, and ids fall back to device values. When
 * alipayRepository is null, every Alipay payment ends in the failure branch. When apiManager is
 * null, server sync returns at once.
 */
class SubscriptionViewModel(
    private val billingRepository: BillingRepository,
    private val settingsRepository: SettingsRepository? = null, // 可选的设置仓库，用于价格获取
    private val alipayRepository: com.obmetia.pickupcode.android.data.alipay.AlipayRepository? = null, // 支付宝仓库
    private val alipayApiService: AlipayApiService = AlipayApiService(),
    private val apiManager: ApiManager? = null
) : ViewModel() {

    companion object {
        /**
         * 300_000 ms is five minutes. A sync that is not forced is skipped when it comes sooner
         * than this after the last recorded sync.
         */
        private const val SUBSCRIPTION_SYNC_INTERVAL_MILLIS = 300_000L // 5分钟同步一次
        /**
         * 24 hours. During recovery, a pending order without a saved Alipay result whose server
         * status is not "paid" is discarded once it is older than this.
         */
        private const val UNPAID_ORDER_TTL_MILLIS = 24L * 60L * 60L * 1000L
        /**
         * 30 days. A pending order whose recovery keeps failing with non-definitive errors is
         * dropped once it is older than this.
         */
        private const val PAID_ORDER_TTL_MILLIS = 30L * 24L * 60L * 60L * 1000L
        /**
         * Non-success resultStatus values that make purchaseWithAlipay delete the pending order.
         * Any other non-success status keeps the order for later recovery.
         */
        private val ALIPAY_DEFINITE_FAILURE_CODES = setOf("4000", "5000", "6001", "6002")
    }
    
    // 支付状态锁，防止重复支付
    private var isPaymentInProgress = false
    /**
     * Set only inside recoverPendingAlipayOrder and reset in its finally block, so two recoveries
     * never run at once.
     */
    private var isPendingOrderRecoveryInProgress = false
    /**
     * A sync requested while another is running returns immediately; it is not queued.
     */
    private var isSubscriptionSyncInProgress = false
    /**
     * Null until the first sync check in this instance. The sync then loads the persisted value
     * from settings.
     */
    private var lastSubscriptionSyncTimestamp: Long? = null

    /**
     * Holds loading, error, price-confirmation and purchase-result fields for the screen. Each
     * method updates it with copy so the other fields keep their values.
     */
    private val _uiState = MutableStateFlow(SubscriptionUiState())
    val uiState: StateFlow<SubscriptionUiState> = _uiState.asStateFlow()

    /**
     * Written only by updateSubscriptionExpiry. It stays null for lifetime and FREE states.
     */
    private val _subscriptionExpiryDate = MutableStateFlow<String?>(null)
    val subscriptionExpiryDate: StateFlow<String?> = _subscriptionExpiryDate.asStateFlow()

    /**
     * Keeps its previous value when a non-FREE update arrives without an activation method.
     */
    private val _subscriptionActivationMethod = MutableStateFlow<String?>(null)
    val subscriptionActivationMethod: StateFlow<String?> = _subscriptionActivationMethod.asStateFlow()

    /**
     * These steps run one after another in a single coroutine. The cached state is applied first
     * so a membership shows before any network call. Recovery then settles any saved Alipay order.
     * The forced sync comes last, so server data overrides whatever was restored.
     */
    init {
        viewModelScope.launch {
            restoreCachedSubscription()
            val restoredPendingOrder = recoverPendingAlipayOrder()
            syncSubscriptionStateWithServer(forceRefresh = true)
            if (restoredPendingOrder) {
                // Only logs. The forced sync above already ran whether or not an order was
                // recovered.
                println("✅ 启动时已补验未完成的支付宝订单")
            }
        }
    }

    // Expose billing repository state
    val subscriptionState: StateFlow<SubscriptionState> = billingRepository.subscriptionState
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), SubscriptionState.FREE)

    /**
     * Starts as an empty list. The upstream is collected only while subscribers are present, and
     * for five seconds after the last one leaves.
     */
    val productDetails: StateFlow<List<ProductDetails>> = billingRepository.productDetails
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val isConnected: StateFlow<Boolean> = billingRepository.isConnected
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    // 暴露统一的价格配置
    val pricingConfig: StateFlow<com.obmetia.pickupcode.android.domain.model.PricingConfig>? =
        settingsRepository?.pricingConfig?.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000),
            com.obmetia.pickupcode.android.domain.model.PricingConfig())

    /**
     * Kotlin runs initializers and init blocks in declaration order, so this block runs after the
     * flows above exist. refreshPricingConfig launches its own coroutine, so the constructor does
     * not wait for the network.
     */
    init {
        println("🔧 SubscriptionViewModel 初始化开始")
        println("🔧 BillingRepository: $billingRepository")
        println("🔧 SettingsRepository: $settingsRepository")
        println("🔧 AlipayRepository: $alipayRepository")

        // 异步拉取服务端价格配置，不阻塞初始化
        refreshPricingConfig()
    }

    /**
     * 针对商品维度的订阅入口
     */
    fun purchaseSubscription(activity: Activity, productId: String, expectedPrice: Double? = null) {
        // The price check runs before the billing flow. If the price changed, the purchase is
        // never launched and requiresPriceConfirmation is set. A later call passing the current
        // price as expectedPrice then passes the check.
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null, priceCheckMessage = null) }
            try {
                // Example: an expected price of 29.9 against a server price of 30.0 differs by
                // 0.1, which is more than 0.01, so the purchase stops for confirmation.
                val priceChanged = checkPriceBeforePurchase(productId, expectedPrice)
                if (priceChanged) {
                    _uiState.update { it.copy(isLoading = false, priceCheckMessage = "价格已更新，请确认后重新购买", requiresPriceConfirmation = true) }
                    return@launch
                }

                // The result stays in purchaseResult until clearPurchaseResult is called.
                val result = billingRepository.launchPurchaseFlow(activity, productId)
                _uiState.update { it.copy(isLoading = false, purchaseResult = result, requiresPriceConfirmation = false) }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        error = "购买失败: ${e.message}",
                        requiresPriceConfirmation = false
                    )
                }
            }
        }
    }

    fun clearPurchaseResult() {
        _uiState.update { it.copy(purchaseResult = null) }
    }

    fun clearError() {
        _uiState.update { it.copy(error = null) }
    }

    fun isPro(): Boolean = billingRepository.isPro()

    fun getSubscriptionDisplayName(): String = billingRepository.getSubscriptionDisplayName()

    /**
     * 从服务端获取最新价格配置
     */
    fun refreshPricingConfig() {
        viewModelScope.launch {
            try {
                println("🔄 开始刷新价格配置...")
                // A missing repository counts as a failed refresh. Either outcome is only logged;
                // new prices reach pricingConfig through the repository flow.
                val ok = settingsRepository?.fetchPricingConfigFromServer() ?: false
                if (ok) {
                    println("✅ 价格配置刷新成功")
                } else {
                    println("❌ 价格配置刷新失败，使用本地默认配置")
                }
            } catch (e: Exception) {
                println("❌ 获取价格配置异常: ${e.message}")
            }
        }
    }

    /**
     * 在支付前检查价格是否有变化
     */
    private suspend fun checkPriceBeforePurchase(productId: String, expectedPrice: Double?): Boolean {
        // Returns true only when a fresh config was fetched and the price differs by more than
        // 0.01. Every other path returns false so the purchase goes ahead: no expected price, no
        // repository, a failed fetch, an unmatched product id, or an exception.
        if (expectedPrice == null || settingsRepository == null) {
            return false // 没有期望价格或设置仓库，跳过检查
        }

        return try {
            // 刷新最新价格
            val refreshSuccess = settingsRepository.fetchPricingConfigFromServer()
            if (!refreshSuccess) {
                return false // 无法获取最新价格，继续购买
            }

            // 获取当前价格配置
            val currentConfig = settingsRepository.pricingConfig.first()

            // Only these three ids are compared. Any other id, such as "weekly", skips the check.
            val currentPrice = when (productId) {
                "yearly" -> currentConfig.yearlyPrice
                "lifetime" -> currentConfig.lifetimePrice
                "monthly" -> currentConfig.monthlyPrice
                else -> return false // 未知产品类型，跳过检查
            }

            // 比较价格（允许小幅度误差）
            val priceChanged = kotlin.math.abs(currentPrice - expectedPrice) > 0.01
            priceChanged
        } catch (e: Exception) {
            println("价格检查失败: ${e.message}")
            false // 检查失败，不阻止购买
        }
    }

    /**
     * 清除价格确认状态
     */
    fun clearPriceConfirmation() {
        _uiState.update { it.copy(priceCheckMessage = null, requiresPriceConfirmation = false) }
    }

    /**
     * 获取当前价格配置
     */
    fun getCurrentPrice(productType: String): Double? {
        // Returns null without a settings repository. Otherwise it reads the StateFlow snapshot,
        // which holds the default PricingConfig until the shared flow has collected a value.
        val config = pricingConfig?.value ?: return null
        return when (productType) {
            "yearly" -> config.yearlyPrice
            "lifetime" -> config.lifetimePrice
            "monthly" -> config.monthlyPrice
            else -> null
        }
    }

    /**
     * 优先使用当前登录用户的 openid；若尚未登录微信，则退回匿名/兼容 ID
     */
    private suspend fun getCurrentUserId(): String {
        // Suspends until the current WeChat user is known. The openid is used only when
        // isWeChatBound returns true.
        val currentUser = com.obmetia.pickupcode.android.util.WeChatHelper.awaitCurrentUser()
        if (currentUser?.isWeChatBound() == true) {
            return currentUser.wechatOpenid
        }
        return getAnonymousUserId()
    }

    /**
     * 通过设置仓库获取稳定的匿名用户ID，确保支付与同步使用同一身份
     */
    private suspend fun getAnonymousUserId(): String {
        // The repository id is preferred. The device-based id is used only when there is no
        // repository or it returns null.
        settingsRepository?.getOrCreateAnonymousUserId()?.let { return it }

        // 保底方案：基于设备ID生成匿名ID
        return "device_${getCurrentDeviceId()}"
    }

    /**
     * Candidates are inserted in this order: current user, anonymous id, then the fallback id.
     * LinkedHashSet keeps that order and drops duplicates, so without a WeChat login the first two
     * collapse into one entry. The sync loop tries the ids in this order.
     */
    private suspend fun buildCandidateUserIds(): LinkedHashSet<String> {
        val candidates = LinkedHashSet<String>()
        candidates.add(getCurrentUserId())
        candidates.add(getAnonymousUserId())
        generateFallbackUserId()?.let { candidates.add(it) }
        candidates.removeAll { it.isBlank() }
        return candidates
    }

    /**
     * 获取当前设备ID
     */
    private suspend fun getCurrentDeviceId(): String {
        // The Elvis operator binds looser than +, so the fallback is "device_" followed by the
        // hash of brand, model and build id, with any minus sign removed. For example, a hash of
        // -12345 gives "device_12345".
        return settingsRepository?.getOrCreateDeviceId() ?: "device_" + (Build.BRAND + "_" + Build.MODEL + "_" + Build.ID)
            .hashCode().toString().removePrefix("-")
    }

    /**
     * 获取当前应用版本
     */
    private suspend fun getCurrentAppVersion(): String {
        // Returns "1.0.0" when there is no settings repository.
        return settingsRepository?.getOrCreateAppVersion() ?: "1.0.0"
    }

    /**
     * 支付宝支付功能
     */
    fun purchaseWithAlipay(activity: Activity, productType: String, expectedPrice: Double) {
        viewModelScope.launch {
            // 防重复支付：检查是否已有支付进行中
            if (isPaymentInProgress) {
                println("⚠️ 支付正在进行中，忽略重复请求")
                return@launch
            }
            
            isPaymentInProgress = true
            try {
                println("🔥 开始支付宝支付: productType=$productType, expectedPrice=$expectedPrice")
                _uiState.value = _uiState.value.copy(isLoading = true, error = null)

                // 1. 检查价格是否有变化
                val priceChanged = checkPriceBeforePurchase(productType, expectedPrice)
                if (priceChanged) {
                    println("⚠️ 价格有变化，需要用户确认")
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        priceCheckMessage = "价格已更新，请确认后重新购买",
                        requiresPriceConfirmation = true
                    )
                    return@launch
                }

                // 2. 创建支付宝订单
                val orderData = createAlipayOrder(productType, expectedPrice)
                println("✅ 支付宝订单创建成功: orderId=${orderData.orderId}")
                val pendingOrder = PendingAlipayOrder(
                    orderId = orderData.orderId,
                    productType = productType,
                    userId = orderData.userId
                )
                // The order is saved before the Alipay SDK is launched. If the process ends during
                // payment, the record is still there for recoverPendingAlipayOrder.
                settingsRepository?.setPendingAlipayOrder(pendingOrder)

                // 3. 启动支付宝支付
                val alipayResult = alipayRepository?.startPayment(activity, orderData.orderInfo)

                println("💰 支付宝支付结果: resultStatus=${alipayResult?.resultStatus}, memo=${alipayResult?.memo}")

                // 4. 处理支付结果
                if (alipayResult?.isSuccess() == true) {
                    val alipayResultJson = alipayResult.toJson()

                    // The result JSON is saved with the order before verification. Recovery can
                    // then re-verify with it instead of only polling the order status.
                    settingsRepository?.setPendingAlipayOrder(pendingOrder.copy(alipayResult = alipayResultJson))
                    var verificationError: String? = null

                    try {
                        verifyAlipayOrder(
                            alipayResultJson = alipayResultJson,
                            productType = productType,
                            orderId = orderData.orderId,
                            userId = orderData.userId
                        )
                        settingsRepository?.setPendingAlipayOrder(null)
                    } catch (e: Exception) {
                        println("💥 支付已成功但验证未完成: ${e.message}")
                        // An ApiException or an HTTP 404 drops the record and asks the user to
                        // contact support. Other errors keep the record so a later recovery can
                        // finish activation.
                        if (isDefinitiveOrderFailure(e)) {
                            settingsRepository?.setPendingAlipayOrder(null)
                            verificationError = "支付验证失败，请联系客服: ${e.message}"
                        } else {
                            verificationError = "支付成功，网络恢复后会自动开通会员"
                        }
                    }

                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        error = verificationError
                    )
                } else {
                    // The record is removed only when there is no result or the status is in the
                    // definite-failure set. Any other non-success status keeps it.
                    if (alipayResult == null || alipayResult.resultStatus in ALIPAY_DEFINITE_FAILURE_CODES) {
                        settingsRepository?.setPendingAlipayOrder(null)
                    }
                    val errorMsg = when {
                        alipayResult?.isCancelled() == true -> "支付已取消"
                        alipayResult?.isPending() == true -> "支付处理中，请稍后查看订单状态"
                        else -> "支付失败: ${alipayResult?.memo ?: "未知错误"}"
                    }
                    _uiState.value = _uiState.value.copy(isLoading = false, error = errorMsg)
                }
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = "支付宝支付失败: ${e.message}"
                )
            } finally {
                // Runs on every exit, including the early return when the price changed, so
                // payments are never blocked permanently.
                isPaymentInProgress = false
            }
        }
    }

    /**
     * 创建支付宝订单
     */
    private suspend fun createAlipayOrder(productType: String, price: Double): AlipayOrderData {
        // The userId returned here is the identity sent to the server. It is stored with the
        // pending order so a later verification uses it even if the login changes.
        return try {
            val userId = getCurrentUserId() // 优先使用已绑定的微信 openid
            val deviceId = getCurrentDeviceId() // 获取设备ID
            val appVersion = getCurrentAppVersion() // 获取应用版本

            println("📋 订单参数: userId=$userId, productType=$productType, price=$price")

            val response = alipayApiService.createAlipayOrder(
                userId = userId,
                productType = productType,
                price = price,
                deviceId = deviceId,
                appVersion = appVersion
            )

            AlipayOrderData(
                orderInfo = response.orderInfo,
                orderId = response.orderId,
                userId = userId
            )
        } catch (e: Exception) {
            println("❌ 创建支付宝订单失败: ${e.message}")
            throw Exception("创建支付宝订单失败: ${e.message}")
        }
    }

    /**
     * 验证支付宝订单
     */
    private suspend fun verifyAlipayOrder(
        alipayResultJson: String,
        productType: String,
        orderId: String,
        userId: String
    ) {
        println("🔍 开始验证支付订单: userId=$userId, orderId=$orderId, productType=$productType")

        // Throws on failure. Callers decide with isDefinitiveOrderFailure whether to keep the
        // pending order.
        val response = alipayApiService.verifyAlipayPayment(
            orderId = orderId,
            alipayResult = alipayResultJson,
            userId = userId,
            productType = productType
        )

        // 更新本地状态
        val newState = when (response.subscriptionType) {
            "PRO_WEEKLY" -> SubscriptionState.PRO_WEEKLY
            "PRO_MONTHLY" -> SubscriptionState.PRO_MONTHLY
            "PRO_YEARLY" -> SubscriptionState.PRO_YEARLY
            "PRO_LIFETIME" -> SubscriptionState.PRO_LIFETIME
            else -> SubscriptionState.FREE
        }

        println("✅ 支付验证成功，订阅类型: ${newState}, 过期时间: ${response.expiryDate ?: "无"}")

        // Records "purchase" as the activation method. Marking the sync means a non-forced sync
        // within five minutes is skipped.
        applyLocalSubscription(newState, response.expiryDate, "purchase", userId)
        markSubscriptionSynced()
    }

    /**
     * Returns true only when the order is confirmed, either re-verified or reported "paid". On
     * "paid" it does not apply a state itself; callers treat true as a reason to force the
     * following sync, which picks the membership up.
     */
    private suspend fun recoverPendingAlipayOrder(): Boolean {
        // Skipped while a payment is in progress, so it never handles the order purchaseWithAlipay
        // is working on.
        if (settingsRepository == null || isPaymentInProgress || isPendingOrderRecoveryInProgress) {
            return false
        }

        isPendingOrderRecoveryInProgress = true
        return try {
            val pendingOrder = settingsRepository.getPendingAlipayOrder() ?: return false
            // Example: an unpaid order created 25 hours ago is older than the 24-hour TTL and is
            // deleted; one created 23 hours ago is kept.
            val orderAge = System.currentTimeMillis() - pendingOrder.createdAt
            val alipayResult = pendingOrder.alipayResult
            println("🔁 发现未完成的支付宝订单: ${pendingOrder.orderId}, 已有支付结果: ${alipayResult != null}")

            try {
                if (alipayResult != null) {
                    verifyAlipayOrder(
                        alipayResultJson = alipayResult,
                        productType = pendingOrder.productType,
                        orderId = pendingOrder.orderId,
                        userId = pendingOrder.userId
                    )
                    settingsRepository.setPendingAlipayOrder(null)
                    true
                } else {
                    val status = alipayApiService.getOrderStatus(pendingOrder.orderId)
                    if (status.status == "paid") {
                        settingsRepository.setPendingAlipayOrder(null)
                        true
                    } else {
                        if (orderAge > UNPAID_ORDER_TTL_MILLIS) {
                            settingsRepository.setPendingAlipayOrder(null)
                        }
                        false
                    }
                }
            } catch (e: Exception) {
                println("⚠️ 补验订单 ${pendingOrder.orderId} 未完成: ${e.message}")
                // In the error path, the record is dropped only on a definitive failure or once it
                // is older than 30 days.
                if (isDefinitiveOrderFailure(e) || orderAge > PAID_ORDER_TTL_MILLIS) {
                    settingsRepository.setPendingAlipayOrder(null)
                }
                false
            }
        } finally {
            isPendingOrderRecoveryInProgress = false
        }
    }

    private fun isDefinitiveOrderFailure(error: Exception): Boolean {
        // Any ApiException counts as definitive. A NetworkException counts only when its message
        // starts with "HTTP 404"; a null message does not count.
        return error is ApiException || (error is NetworkException && error.message?.startsWith("HTTP 404") == true)
    }

    /**
     * 获取支付宝支付状态
     */
    fun getAlipayPaymentState(): StateFlow<AlipayPaymentState>? = alipayRepository?.paymentState

    /**
     * 获取支付宝支付结果
     */
    fun getAlipayPaymentResult(): StateFlow<AlipayPaymentResult?>? = alipayRepository?.paymentResult

    /**
     * 重置支付宝支付状态
     */
    fun resetAlipayPaymentState() {
        alipayRepository?.resetPaymentState()
    }

    /**
     * Recovery runs before the sync. A recovered order forces the sync even when force is false,
     * bypassing the five-minute limit.
     */
    fun refreshSubscriptionFromServer(force: Boolean = false) {
        viewModelScope.launch {
            val restoredPendingOrder = recoverPendingAlipayOrder()
            syncSubscriptionStateWithServer(forceRefresh = force || restoredPendingOrder)
        }
    }

    /**
     * Only a non-FREE cache entry is applied, and only when effectiveState() is still non-FREE.
     * The cache itself is not rewritten here.
     */
    private suspend fun restoreCachedSubscription() {
        val repository = settingsRepository ?: return
        val cached = repository.getCachedSubscription() ?: return

        if (cached.state == SubscriptionState.FREE) {
            return
        }

        val effectiveState = cached.effectiveState()
        if (effectiveState != SubscriptionState.FREE) {
            println("✅ 从本地缓存恢复会员状态: $effectiveState")
            billingRepository.updateSubscriptionStateManually(effectiveState)
            updateSubscriptionExpiry(cached.expiryDate, effectiveState, cached.activationMethod)
        } else {
            println("ℹ️ 本地缓存的会员已过期，按免费版处理")
            // 本地缓存已过期，更新微信登录状态
            com.obmetia.pickupcode.android.util.WeChatHelper.awaitCurrentUser()
            // When the cached membership is no longer effective, only the WeChat helper is told
            // the user is not a member. The current user is awaited before that update.
            com.obmetia.pickupcode.android.util.WeChatHelper.updateLocalSubscriptionStatus(false)
        }
    }

    /**
     * Single path for every membership change. It sets the billing state first, then the expiry
     * and activation flows, then the cache, then the WeChat helper.
     */
    private suspend fun applyLocalSubscription(
        state: SubscriptionState,
        rawExpiryDate: String?,
        activationMethod: String?,
        ownerUserId: String?
    ) {
        billingRepository.updateSubscriptionStateManually(state)
        updateSubscriptionExpiry(rawExpiryDate, state, activationMethod)
        settingsRepository?.let { repository ->
            val activeOwnerId = if (state == SubscriptionState.FREE) null else ownerUserId
            repository.setCachedSubscription(
                CachedSubscription(
                    state = state,
                    expiryDate = _subscriptionExpiryDate.value,
                    activationMethod = _subscriptionActivationMethod.value,
                    userId = activeOwnerId
                )
            )
        }

        // 通知WeChatHelper更新微信登录状态中的本地缓存
        val isProMember = state != SubscriptionState.FREE
        com.obmetia.pickupcode.android.util.WeChatHelper.updateLocalSubscriptionStatus(isProMember)
    }

    /**
     * The in-memory copy serves this instance. The persisted copy is read by the sync after a
     * restart.
     */
    private suspend fun markSubscriptionSynced() {
        val now = System.currentTimeMillis()
        lastSubscriptionSyncTimestamp = now
        settingsRepository?.setSubscriptionLastSyncTime(now)
    }

    /**
     * Clears a cached paid membership whose owner is not among the current candidate ids. Example:
     * a cache owned by openid A, while the candidates are B's openid, the anonymous id and the
     * fallback id, is reset to FREE. An entry with a null owner is kept.
     */
    private suspend fun dropForeignCachedSubscription(candidateIds: Set<String>) {
        val repository = settingsRepository ?: return
        val cached = repository.getCachedSubscription() ?: return
        if (cached.state == SubscriptionState.FREE) {
            return
        }

        val cachedUserId = cached.userId
        if (cachedUserId == null || candidateIds.contains(cachedUserId)) {
            return
        }

        println("ℹ️ 缓存的会员属于其他身份(${cachedUserId})，已清除")
        applyLocalSubscription(SubscriptionState.FREE, null, null, null)
    }

    /**
     * 从服务器刷新订阅状态，确保本地状态与服务器同步
     */
    private suspend fun syncSubscriptionStateWithServer(forceRefresh: Boolean = false) {
        // Without an ApiManager no sync happens, and the cached state stays as restored.
        val manager = apiManager ?: return

        var candidateIds: LinkedHashSet<String>? = null
        if (isSubscriptionSyncInProgress) {
            println("⚠️ 订阅状态同步正在进行中，跳过本次请求")
            return
        }

        isSubscriptionSyncInProgress = true
        try {
            candidateIds = buildCandidateUserIds()

            if (candidateIds.isEmpty()) {
                println("⚠️ 无法同步订阅状态：用户ID为空")
                return
            }

            dropForeignCachedSubscription(candidateIds)

            val now = System.currentTimeMillis()
            // The persisted timestamp is loaded at most once per instance, the first time the
            // memory value is null.
            var lastSync = lastSubscriptionSyncTimestamp
            if (lastSync == null) {
                val persisted = settingsRepository?.getSubscriptionLastSyncTime()
                if (persisted != null) {
                    lastSubscriptionSyncTimestamp = persisted
                    lastSync = persisted
                }
            }
            // shouldThrottle being true means the request goes ahead. Example: a last sync 200 s
            // ago gives 200000 < 300000, so an unforced call is skipped.
            val shouldThrottle = forceRefresh || lastSync == null || now - lastSync >= SUBSCRIPTION_SYNC_INTERVAL_MILLIS

            if (!shouldThrottle) {
                println("⏳ 距离上次订阅同步不足${SUBSCRIPTION_SYNC_INTERVAL_MILLIS / 1000}s，跳过请求")
                return
            }

            println("🔍 准备同步订阅状态，候选ID: ${candidateIds.joinToString()}")

            var syncSucceeded = false
            var fallbackCandidate: Pair<String, UserSubscriptionResponse>? = null

        // The first candidate with a paid plan is applied and ends the loop. Non-paid responses
        // are remembered, with the last one winning. Failed requests return null and are skipped.
        for (candidateId in candidateIds) {
            val response = fetchUserSubscription(manager, candidateId)

            if (response == null) {
                println("⚠️ 无法获取用户 $candidateId 的订阅信息（请求失败）")
                continue
            }

            println("🔎 同步结果 -> userId=$candidateId, isPro=${response.isProMember}, plan=${response.currentPlan}")

            // A response counts as paid when isProMember is true or currentPlan is non-blank.
            val hasPaidPlan = response.isProMember || !response.currentPlan.isNullOrBlank()
            if (hasPaidPlan) {
                applySubscriptionResponse(candidateId, response)
                syncSucceeded = true
                break
            }

            fallbackCandidate = candidateId to response
        }

            // If every request failed, nothing is applied and no sync time is recorded, so the
            // next call tries again regardless of the interval.
            if (!syncSucceeded) {
                if (fallbackCandidate != null) {
                    val (candidateId, response) = fallbackCandidate
                    println("ℹ️ 使用非Pro订阅响应作为兜底 -> userId=$candidateId")
                    applySubscriptionResponse(candidateId, response)
                } else {
                    println("⚠️ 未获取到任何订阅状态，沿用本地缓存，候选ID: ${candidateIds.joinToString()}")
                }
            }
        } catch (e: Exception) {
            println("❌ 同步服务器订阅状态异常: ${e.message}")
        } finally {
            isSubscriptionSyncInProgress = false
        }
    }
    /**
     * 从服务器获取用户订阅信息
     */
    private suspend fun fetchUserSubscription(manager: ApiManager, userId: String): UserSubscriptionResponse? = suspendCancellableCoroutine { continuation ->
        val job = viewModelScope.launch {
            try {
                val result = manager.getUserSubscription(userId)
                if (continuation.isActive) {
                    continuation.resume(result)
                }
            } catch (e: Exception) {
                println("⚠️ 获取用户 $userId 的订阅信息时发生异常: ${e.message}")
                if (continuation.isActive) {
                    continuation.resume(null)
                }
            }
        }

        continuation.invokeOnCancellation {
            job.cancel()
        }
    }
    /**
     * Records the sync time only after the state has been applied.
     */
    private suspend fun applySubscriptionResponse(userId: String, response: UserSubscriptionResponse) {
        val mappedState = mapServerSubscriptionState(response)
        println("✅ 同步订阅状态成功 -> userId=$userId, state=$mappedState, plan=${response.currentPlan}, isPro=${response.isProMember}")
        applyLocalSubscription(mappedState, response.subscriptionEndDate, response.activationMethod, userId)
        markSubscriptionSynced()
    }

    /**
     * Derived from the device id's hash with any minus sign removed. For example, a hash of -987
     * gives "user_987". A blank device id gives null and adds no candidate.
     */
    private suspend fun generateFallbackUserId(): String? {
        val deviceId = getCurrentDeviceId()
        if (deviceId.isBlank()) return null
        return "user_${deviceId.hashCode().toString().removePrefix("-")}"
    }

    /**
     * The plan is lowercased and kept only if it is one of the four known keys. With isProMember
     * false and no known plan, the result is FREE. With isProMember true and an unknown or missing
     * plan, the result is PRO_YEARLY. Example: isProMember false with plan "Monthly" gives
     * PRO_MONTHLY.
     */
    private fun mapServerSubscriptionState(response: UserSubscriptionResponse): SubscriptionState {
        val planKey = response.currentPlan?.lowercase()?.takeIf {
            it in listOf("weekly", "yearly", "lifetime", "monthly")
        }

        if (!response.isProMember && planKey == null) {
            return SubscriptionState.FREE
        }

        return when (planKey) {
            "weekly" -> SubscriptionState.PRO_WEEKLY
            "monthly" -> SubscriptionState.PRO_MONTHLY
            "yearly" -> SubscriptionState.PRO_YEARLY
            "lifetime" -> SubscriptionState.PRO_LIFETIME
            else -> SubscriptionState.PRO_YEARLY
        }
    }

    /**
     * The expiry is trimmed and a blank value becomes null. It is kept only for weekly, monthly
     * and yearly states; lifetime and FREE clear it. For the activation method, FREE clears it, a
     * new non-null value replaces it, and null keeps the previous value.
     */
    private fun updateSubscriptionExpiry(
        rawExpiryDate: String?,
        state: SubscriptionState,
        activationMethod: String? = null
    ) {
        val sanitizedExpiry = rawExpiryDate?.trim()?.takeIf { it.isNotEmpty() }

        val expiryForState = when (state) {
            SubscriptionState.PRO_MONTHLY, SubscriptionState.PRO_YEARLY, SubscriptionState.PRO_WEEKLY -> sanitizedExpiry
            else -> null
        }
        _subscriptionExpiryDate.value = expiryForState

        val resolvedActivationMethod = when {
            state == SubscriptionState.FREE -> null
            activationMethod != null -> activationMethod
            else -> _subscriptionActivationMethod.value
        }
        _subscriptionActivationMethod.value = resolvedActivationMethod
    }
}
