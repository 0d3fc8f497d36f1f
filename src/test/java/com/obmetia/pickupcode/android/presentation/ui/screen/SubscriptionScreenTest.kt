package com.obmetia.pickupcode.android.presentation.ui.screen

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.obmetia.pickupcode.android.StubServer
import com.obmetia.pickupcode.android.data.alipay.AlipayRepository
import com.obmetia.pickupcode.android.data.billing.BillingRepository
import com.obmetia.pickupcode.android.data.local.SettingsRepository
import com.obmetia.pickupcode.android.data.network.AlipayApiService
import com.obmetia.pickupcode.android.data.remote.ApiManager
import com.obmetia.pickupcode.android.data.remote.NetworkClient
import com.obmetia.pickupcode.android.domain.model.PricingConfig
import com.obmetia.pickupcode.android.presentation.viewmodel.SubscriptionViewModel
import com.obmetia.pickupcode.android.util.WeChatHelper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SubscriptionScreenTest {
    // 清单里没有 ComponentActivity（库清单不合并），先登记给 Robolectric
    @get:Rule(order = 0)
    val registerActivity = TestRule { base, _ ->
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        shadowOf(ctx.packageManager).addActivityIfNotPresent(ComponentName(ctx, ComponentActivity::class.java))
        base
    }

    @get:Rule(order = 1)
    val compose = createComposeRule()

    @Test
    fun showsServerPricesAndPlanTapSelectsProduct() {
        StubServer.start()
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        WeChatHelper.initWXAPI(ctx)
        val settings = SettingsRepository(ctx, NetworkClient.apiService)
        runBlocking { settings.updatePricingConfig(PricingConfig()) } // 本地只有占位价格
        val vm = SubscriptionViewModel(BillingRepository(ctx), settings, AlipayRepository(ctx), AlipayApiService(), ApiManager.getInstance(ctx))
        var selected: String? = null

        compose.setContent { SubscriptionScreen({}, { selected = it }, settings, vm, null) }

        compose.waitUntil(10_000) { compose.onAllNodesWithText("¥98.00").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("¥6.00").assertExists()
        compose.onNodeWithText("¥48.00").assertExists()
        compose.onNodeWithText("年度会员").performScrollTo().performClick()
        assertEquals("yearly", selected)
    }
}
