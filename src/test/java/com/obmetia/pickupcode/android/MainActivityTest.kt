/*
 * Robolectric UI tests that launch MainActivity and drive its Compose tree by visible text. They
 * cover the home list with stored codes, tab switching and system back, the path from a locked
 * code through subscription to the payment order, and a login started from settings. Rows are
 * inserted through the DAO before launch. The two server-backed tests call
 * StubServer.ensureStarted first. resetAppState runs after every test so later tests start from
 * it.
 */
package com.obmetia.pickupcode.android

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obmetia.pickupcode.android.data.local.DatabaseSingleton
import com.obmetia.pickupcode.android.domain.model.PickupCode
import com.obmetia.pickupcode.android.util.WeChatHelper
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * An empty compose rule is used because ActivityScenario launches the activity. The rule only
     * finds and queries the composition that the activity sets.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun tearDown() = resetAppState()

    @Test
    fun startsOnTheHomeListWithStoredCodes() {
        val app = ApplicationProvider.getApplicationContext<PickupCodeApplication>()
        // runBlocking finishes the insert before launch, so the stored code exists when the home
        // list first loads.
        runBlocking {
            DatabaseSingleton.getDatabase(app).pickupCodeDao()
                .insertPickupCode(PickupCode(code = "6-3-2041", courier = "中通", signature = "兔喜生活"))
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            // Loading is asynchronous, so the test polls for up to 5 s. "待取 (1)" then checks that
            // the count reflects exactly the one inserted code.
            compose.waitUntil(5_000) { compose.onAllNodesWithText("6-3-2041").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("待取 (1)").assertExists()
            assertTrue(app is PickupCodeApplication)
        }
    }

    @Test
    fun theSettingsTabOpensSettingsAndBackReturnsHome() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithText("设置").performClick()
            // The version text "1.0.0" marks the settings screen. "待取 (0)" marks home, with no
            // codes inserted in this test.
            compose.waitUntil(5_000) { compose.onAllNodesWithText("1.0.0").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("包裹").performClick()
            compose.waitUntil(5_000) { compose.onAllNodesWithText("待取 (0)").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("设置").performClick()
            compose.waitUntil(5_000) { compose.onAllNodesWithText("1.0.0").fetchSemanticsNodes().isNotEmpty() }
            // onActivity runs on the main thread, which the back dispatcher needs. Back from
            // settings is expected to return home.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitUntil(5_000) { compose.onAllNodesWithText("待取 (0)").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun aLockedCodeOpensSubscriptionWhereAPlanOpensThePaymentOrder() {
        StubServer.ensureStarted()
        val app = ApplicationProvider.getApplicationContext<PickupCodeApplication>()
        runBlocking {
            DatabaseSingleton.getDatabase(app).pickupCodeDao()
                .insertPickupCode(PickupCode(code = "1-1-1111", courier = "中通", requiresProToView = true))
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(5_000) { compose.onAllNodesWithText("解锁").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("解锁").performClick()
            compose.waitUntil(5_000) { compose.onAllNodesWithText("年度会员").fetchSemanticsNodes().isNotEmpty() }
            // The plans sit below the feature table in a scrolling column, so the title must be
            // scrolled into view before the tap. The tap reaches the card's onSelect and opens the
            // order screen that "确认支付" marks.
            compose.onNodeWithText("年度会员").performScrollTo().performClick()
            compose.waitUntil(5_000) { compose.onAllNodesWithText("确认支付").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun aLoginStartedFromSettingsEndsWithTheUserShownThere() {
        StubServer.ensureStarted()
        val app = ApplicationProvider.getApplicationContext<PickupCodeApplication>()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("设置").performClick()
            compose.waitUntil(5_000) { compose.onAllNodesWithText("微信登录").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("微信登录").performScrollTo().performClick()
            compose.waitUntil(5_000) { compose.onAllNodesWithText("服务协议").fetchSemanticsNodes().isNotEmpty() }
            // Delivered only after the agreement text shows. The test then waits up to 10 s for
            // the logout button.
            WeChatAnswer.deliver(app, "settings-login")
            compose.waitUntil(10_000) { compose.onAllNodesWithText("退出登录").fetchSemanticsNodes().isNotEmpty() }
            // The !! fails the test if login finished without setting a current user. Otherwise
            // the user's nickname must appear on the settings screen.
            compose.onNodeWithText(WeChatHelper.currentUser.value!!.nickname).assertExists()
        }
    }
}
