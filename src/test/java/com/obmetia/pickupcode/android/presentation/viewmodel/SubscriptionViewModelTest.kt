/*
 * Tests SubscriptionViewModel against StubServer and a network-backed SettingsRepository. The
 * areas covered are plan prices, the current plan from a server sync and from the cache, Alipay
 * order creation and recovery of pending orders, Play Billing purchases with price checks, and the
 * expiry rule of CachedSubscription. setUp resets the pending order, the cached subscription (to
 * FREE) and the last sync time (to 0) through awaitOnMainLooper, so each test starts from one
 * known state. newViewModel builds the online or offline variant and starts collecting prices as
 * the screens do. Tests then wait with waitFor on a condition, or use settle when they expect
 * nothing to change.
 */
package com.obmetia.pickupcode.android.presentation.viewmodel

import android.app.Activity
import android.content.Context
import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.android.billingclient.api.BillingClient
import com.obmetia.pickupcode.android.StubServer
import com.obmetia.pickupcode.android.awaitOnMainLooper
import com.obmetia.pickupcode.android.resetAppState
import com.obmetia.pickupcode.android.waitFor
import com.obmetia.pickupcode.android.data.alipay.AlipayRepository
import com.obmetia.pickupcode.android.data.billing.BillingRepository
import com.obmetia.pickupcode.android.data.local.SettingsRepository
import com.obmetia.pickupcode.android.data.network.AlipayApiService
import com.obmetia.pickupcode.android.data.remote.ApiManager
import com.obmetia.pickupcode.android.data.remote.NetworkClient
import com.obmetia.pickupcode.android.domain.model.CachedSubscription
import com.obmetia.pickupcode.android.domain.model.PendingAlipayOrder
import com.obmetia.pickupcode.android.domain.model.SubscriptionState
import com.obmetia.pickupcode.android.domain.model.parseSubscriptionExpiryMillis
import com.obmetia.pickupcode.android.util.WeChatHelper
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SubscriptionViewModelTest {
    /**
     * Both are set in setUp before any test body runs.
     */
    private lateinit var ctx: Context
    private lateinit var settings: SettingsRepository

    @Before
    fun setUp() {
        StubServer.ensureStarted()
        ctx = ApplicationProvider.getApplicationContext()
        settings = SettingsRepository(ctx, NetworkClient.apiService)
        awaitOnMainLooper {
            settings.setPendingAlipayOrder(null)
            settings.setCachedSubscription(CachedSubscription(SubscriptionState.FREE, null, null, null))
            // Later code treats a non-zero sync time as the sign that a sync has finished.
            settings.setSubscriptionLastSyncTime(0L)
        }
    }

    @After
    fun tearDown() = resetAppState()

    /** Built as the app builds it; collects the prices as the screens do. */
    private fun newViewModel(online: Boolean = true): SubscriptionViewModel {
        // The online variant gets the Alipay services and ApiManager.
        val vm = if (online) {
            SubscriptionViewModel(BillingRepository(ctx), settings, AlipayRepository(ctx), AlipayApiService(), ApiManager.getInstance(ctx))
        } else {
            SubscriptionViewModel(BillingRepository(ctx), settings) // 离线：只有本地缓存
        }
        // collect {} never returns, so the collection stays active while viewModelScope is alive
        // and keeps the prices flowing. The !! assumes pricingConfig is non-null.
        vm.viewModelScope.launch { vm.pricingConfig!!.collect {} }
        return vm
    }

    /**
     * About half a second of idling (25 rounds of idle plus 20 ms), used where nothing should
     * happen, so there is no condition to wait for.
     */
    private fun settle() = repeat(25) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

    /**
     * A fully set-up activity for the purchase calls to start from.
     */
    private fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * Reads the stored pending Alipay order, or null if there is none.
     */
    private fun pending() = awaitOnMainLooper { settings.getPendingAlipayOrder() }

    @Test
    fun plansComeFromServerAndCurrentPlanFromSyncAndCache() {
        // 微信登录 + 活动赠送 7 天 Pro，都走服务器
        waitFor { WeChatHelper.currentUser.value != null }
        WeChatHelper.handleWeChatLoginSuccess("subscription-test")
        waitFor { WeChatHelper.currentUser.value?.isWeChatBound() == true }
        val openid = WeChatHelper.currentUser.value!!.wechatOpenid
        // StubServer must allow the grant for this openid before the post link is submitted.
        StubServer.allowActivityGrant(openid)
        val grant = runBlocking {
            ApiManager.getInstance(ctx).submitUserPostLink(openid, "https://www.xiaohongshu.com/explore/1", "xhs")
        }.getOrThrow()
        assertTrue(grant.grantedPro)

        val vm = newViewModel()
        // The new view model becomes pro only through its own sync with the server.
        waitFor { vm.isPro() }
        waitFor { vm.getCurrentPrice("yearly") == 48.0 }
        // Prices for monthly, yearly and lifetime are 6, 48 and 98.
        assertEquals(listOf(6.0, 48.0, 98.0), listOf("monthly", "yearly", "lifetime").map { vm.getCurrentPrice(it) })
        assertEquals("Pro 周会员", vm.getSubscriptionDisplayName())
        assertEquals(grant.expirationDate, vm.subscriptionExpiryDate.value)
        assertEquals("activity", vm.subscriptionActivationMethod.value)
        // The sync writes the cache under the logged-in openid, which the offline view models
        // below rely on.
        waitFor { awaitOnMainLooper { settings.getCachedSubscription() }?.userId == openid }

        // 离线时从缓存恢复；缓存过期则不恢复，仍是免费版
        val offline = newViewModel(online = false)
        // The offline view model has no server, so the pro state and expiry can only come from the
        // cache written above.
        waitFor { offline.isPro() }
        assertEquals(grant.expirationDate, offline.subscriptionExpiryDate.value)
        // The cache is rewritten with an expiry long in the past.
        awaitOnMainLooper { settings.setCachedSubscription(settings.getCachedSubscription()!!.copy(expiryDate = "2000-01-01 00:00:00")) }
        val expired = newViewModel(online = false)
        // Waits a fixed time, because the expected result is that nothing becomes pro.
        settle()
        assertFalse(expired.isPro())
        assertNull(expired.subscriptionExpiryDate.value)
    }

    @Test
    fun alipayOrderIsCreatedButUnpaidAndNothingIsGranted() {
        val vm = newViewModel()
        waitFor { vm.getCurrentPrice("yearly") == 48.0 }
        // Clears any earlier payment state so the result read below belongs to this purchase.
        vm.resetAlipayPaymentState()
        // Buys at the current server price, so the price check passes and an order is created.
        vm.purchaseWithAlipay(activity(), "yearly", vm.getCurrentPrice("yearly")!!)
        // The error is the sign that the Alipay result has come back.
        waitFor { vm.uiState.value.error != null }

        // 订单已在服务器创建并交给支付宝（替身答未支付）
        assertEquals("4000", vm.getAlipayPaymentResult()!!.value!!.resultStatus)
        assertEquals("支付失败: 支付宝不可用（替身）：订单未支付", vm.uiState.value.error)
        // Loading is cleared after the failure and no pro is granted.
        assertFalse(vm.uiState.value.isLoading)
        assertFalse(vm.isPro())
        assertNull(pending()) // 4000 是确定失败，待补验订单被丢弃
    }

    @Test
    fun pendingOrderRecoveryKeepsOrDropsPerTtl() {
        val vm = newViewModel()
        // The view model's first sync must finish before the test starts overriding the pending
        // order and the sync time.
        waitFor { awaitOnMainLooper { settings.getSubscriptionLastSyncTime() } != 0L }
        val hour = 60L * 60L * 1000L
        // A real order on StubServer, so the refresh below has an order id to check.
        val orderId = runBlocking {
            AlipayApiService().createAlipayOrder("device_recovery", "monthly", 6.0, "dev", "1.0")
        }.orderId

        // Stores order, resets the sync time to 0, forces a refresh and waits for the sync time to
        // change. It then returns whatever pending order the refresh kept.
        fun recover(order: PendingAlipayOrder): PendingAlipayOrder? {
            awaitOnMainLooper {
                settings.setPendingAlipayOrder(order)
                settings.setSubscriptionLastSyncTime(0L)
            }
            vm.refreshSubscriptionFromServer(force = true)
            waitFor { awaitOnMainLooper { settings.getSubscriptionLastSyncTime() } != 0L }
            return pending()
        }

        val now = System.currentTimeMillis()
        // Every case reuses this order id and only changes createdAt or alipayResult. Twenty-five
        // hours back is 90,000,000 ms and 31 days back is 2,678,400,000 ms.
        val unpaid = PendingAlipayOrder(orderId, "monthly", "device_recovery", createdAt = now)
        assertNotNull(recover(unpaid))                                     // 未支付、未满 24 小时：保留
        assertNull(recover(unpaid.copy(createdAt = now - 25 * hour)))       // 未支付超过 24 小时：丢弃
        val withResult = unpaid.copy(alipayResult = "{\"resultStatus\":\"9000\"}")
        assertNotNull(recover(withResult))                                 // 服务器答未支付：保留待重试
        assertNull(recover(withResult.copy(createdAt = now - 31 * 24 * hour))) // 超过 30 天：丢弃
        assertFalse(vm.isPro())                                             // 未经服务器确认，不开通
    }

    @Test
    fun playPurchaseAnswersUnpaidAndChangedPriceAsksForConfirmation() {
        val vm = newViewModel()
        waitFor { vm.getCurrentPrice("monthly") == 6.0 }
        val activity = activity()

        // 6.004 differs from 6.0 by 0.004, so the purchase goes ahead and its result carries
        // BILLING_UNAVAILABLE.
        vm.purchaseSubscription(activity, "monthly", 6.004) // 误差 0.01 内视为未变
        waitFor { vm.uiState.value.purchaseResult != null }
        assertEquals(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, vm.uiState.value.purchaseResult!!.responseCode)
        assertFalse(vm.isPro())
        // The result is cleared before the next purchase is tried.
        vm.clearPurchaseResult()

        // 页面上的旧价格与服务器不同：不下单，要求确认
        vm.purchaseWithAlipay(activity, "monthly", 5.0)
        waitFor { vm.uiState.value.requiresPriceConfirmation }
        assertEquals("价格已更新，请确认后重新购买", vm.uiState.value.priceCheckMessage)
        assertFalse(vm.uiState.value.isLoading)
        // No Alipay result and no pending order are created.
        assertNull(vm.getAlipayPaymentResult()!!.value)
        assertNull(pending())
        vm.clearPriceConfirmation()
        assertNull(vm.uiState.value.priceCheckMessage)
    }

    @Test
    fun expiryRule() {
        // Expiry strings here use this pattern, or a date with no time.
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        // Noon is the reference time for every case below.
        val now = fmt.parse("2024-05-10 12:00:00")!!.time
        fun state(s: SubscriptionState, expiry: String?) = CachedSubscription(s, expiry, null, null).effectiveState(now)

        // One second before now counts as expired, so the state is FREE.
        assertEquals(SubscriptionState.FREE, state(SubscriptionState.PRO_MONTHLY, "2024-05-10 11:59:59"))
        // An expiry equal to now still counts as active.
        assertEquals(SubscriptionState.PRO_MONTHLY, state(SubscriptionState.PRO_MONTHLY, "2024-05-10 12:00:00"))
        // A date-only expiry on the previous day has passed.
        assertEquals(SubscriptionState.FREE, state(SubscriptionState.FREE_TRIAL, "2024-05-09"))
        assertEquals(SubscriptionState.PRO_YEARLY, state(SubscriptionState.PRO_YEARLY, "2024-05-10")) // 当天内有效
        // Lifetime stays active whatever its expiry says.
        assertEquals(SubscriptionState.PRO_LIFETIME, state(SubscriptionState.PRO_LIFETIME, "2000-01-01"))
        // An expiry that cannot be parsed leaves the state as it is.
        assertEquals(SubscriptionState.PRO_WEEKLY, state(SubscriptionState.PRO_WEEKLY, "not a date"))

        // An ISO instant keeps its milliseconds: .123 adds 123 to the 1715299200000 below.
        assertEquals(1715299200123L, parseSubscriptionExpiryMillis("2024-05-10T00:00:00.123Z"))
        // Surrounding spaces are trimmed before parsing.
        assertEquals(1715299200000L, parseSubscriptionExpiryMillis(" 2024-05-10T00:00:00Z "))
        // Trailing characters after a date make parsing fail, giving null.
        assertNull(parseSubscriptionExpiryMillis("2024-01-31x"))
        // The literal text null gives null.
        assertNull(parseSubscriptionExpiryMillis("null"))
    }
}
