package com.obmetia.pickupcode.android.presentation.ui.screen

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.obmetia.pickupcode.android.PromotionSubmitter
import com.obmetia.pickupcode.android.StubServer
import com.obmetia.pickupcode.android.WeChatAnswer
import com.obmetia.pickupcode.android.data.alipay.AlipayRepository
import com.obmetia.pickupcode.android.data.billing.BillingRepository
import com.obmetia.pickupcode.android.data.local.SettingsRepository
import com.obmetia.pickupcode.android.data.network.AlipayApiService
import com.obmetia.pickupcode.android.data.remote.ApiManager
import com.obmetia.pickupcode.android.data.remote.NetworkClient
import com.obmetia.pickupcode.android.domain.model.User
import com.obmetia.pickupcode.android.presentation.viewmodel.SubscriptionViewModel
import com.obmetia.pickupcode.android.registerComponentActivity
import com.obmetia.pickupcode.android.resetAppState
import com.obmetia.pickupcode.android.util.WeChatHelper
import com.obmetia.pickupcode.android.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Submitting a post link through the screen and the app's PromotionSubmitter, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class ActivityPromotionScreenTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule(order = 0)
    val activity = registerComponentActivity()

    @get:Rule(order = 1)
    val compose = createComposeRule()
    private var loginRequested = 0
    private var granted: String? = null

    @Before
    fun setUp() {
        StubServer.ensureStarted()
        waitFor { WeChatHelper.currentUser.value != null }
    }

    @After
    fun tearDown() = resetAppState()

    private fun show() {
        val subscriptions = SubscriptionViewModel(
            BillingRepository(app), SettingsRepository(app, NetworkClient.apiService), AlipayRepository(app),
            AlipayApiService(), ApiManager.getInstance(app),
        )
        val currentUser = mutableStateOf<User?>(null)
        compose.setContent {
            currentUser.value = WeChatHelper.currentUser.value
            ActivityPromotionScreen(
                onBackClick = {},
                user = currentUser.value?.takeIf { it.isWeChatBound() },
                onSubmitLink = PromotionSubmitter(ApiManager.getInstance(app), currentUser, subscriptions),
                onRequireLogin = { loginRequested++ },
                onProGranted = { granted = it },
            )
        }
    }

    private fun submit(link: String) {
        compose.onNodeWithText("提交").performScrollTo().performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        if (link.isNotEmpty()) compose.onNode(hasSetTextAction()).performTextInput(link)
        compose.onAllNodesWithText("提交").onLast().performClick()
    }

    @Test
    fun aUserNotLoggedInIsSentToLogin() {
        show()
        compose.onNodeWithText("提交").performScrollTo().performClick()
        assertEquals(1, loginRequested)
        compose.onNodeWithText("提交笔记链接").assertDoesNotExist()
    }

    @Test
    fun aLoggedInUsersLinkGrantsProOnceAndBadLinksShowTheirError() {
        WeChatAnswer.deliver(app, "promotion-test")
        waitFor { WeChatHelper.currentUser.value?.isWeChatBound() == true }
        show()
        submit("")
        compose.onNodeWithText("请输入笔记链接").assertExists()
        compose.onNode(hasSetTextAction()).performTextInput("https://example.com/post")
        compose.onAllNodesWithText("提交").onLast().performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("提交链接失败: 400", substring = true).fetchSemanticsNodes().isNotEmpty() }

        compose.onAllNodesWithText("取消").onLast().performClick()
        compose.mainClock.advanceTimeBy(10_000) // the error snackbar goes away
        submit("https://www.xiaohongshu.com/explore/6600")
        compose.waitUntil(10_000) { granted != null }
        assertTrue(granted!!.contains("7 天 Pro"))
        submit("https://xhslink.com/a/again")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("当前 Pro 到期时间", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }
}
