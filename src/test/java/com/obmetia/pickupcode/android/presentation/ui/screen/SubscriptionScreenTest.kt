/*
 * Renders SubscriptionScreen with a SubscriptionViewModel built as in the app, backed by
 * repositories that reach the network after StubServer.ensureStarted. The test checks that the
 * server's prices reach the screen and that tapping a plan reports its product id through the
 * selection callback. The local pricing config is reset to PricingConfig() before the view model
 * exists, so the prices awaited here have to come from a fetch.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import android.content.Context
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
import com.obmetia.pickupcode.android.registerComponentActivity
import com.obmetia.pickupcode.android.resetAppState
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubscriptionScreenTest {
    @get:Rule(order = 0)
    val registerActivity = registerComponentActivity()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    @After
    fun tearDown() = resetAppState()

    @Test
    fun showsServerPricesAndPlanTapSelectsProduct() {
        StubServer.ensureStarted()
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // The repository is given NetworkClient.apiService so it can fetch pricing.
        val settings = SettingsRepository(ctx, NetworkClient.apiService)
        runBlocking { settings.updatePricingConfig(PricingConfig()) } // 本地只有占位价格
        // Both the billing and Alipay paths are wired, as in the app.
        val vm = SubscriptionViewModel(BillingRepository(ctx), settings, AlipayRepository(ctx), AlipayApiService(), ApiManager.getInstance(ctx))
        // Set by the screen's plan-selection callback.
        var selected: String? = null

        compose.setContent { SubscriptionScreen({}, { selected = it }, settings, vm, null) }

        // The lifetime price is used as the sign that server prices have loaded, waiting up to 10
        // s; the monthly and yearly prices are then checked at once.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("¥98.00").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("¥6.00").assertExists()
        compose.onNodeWithText("¥48.00").assertExists()
        // The yearly card is scrolled into view and tapped, and the callback must receive the
        // product id yearly.
        compose.onNodeWithText("年度会员").performScrollTo().performClick()
        assertEquals("yearly", selected)
    }
}
