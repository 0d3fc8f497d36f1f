/*
 * Renders ActivityPromotionScreen wired to the app's PromotionSubmitter, SubscriptionViewModel and
 * ApiManager, and submits post links against the stub server. setUp waits until WeChatHelper holds
 * a current user. show builds the screen with a state holder that mirrors that user, and submit
 * opens the link dialog, types a link and confirms. The login-required and Pro-granted callbacks
 * record into fields the tests assert on, and tearDown resets singletons between tests.
 */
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
import com.obmetia.pickupcode.android.awaitOnMainLooper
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
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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

    /**
     * Order 0 makes it the outer rule, so ComponentActivity is known before createComposeRule
     * launches it.
     */
    @get:Rule(order = 0)
    val activity = registerComponentActivity()

    @get:Rule(order = 1)
    val compose = createComposeRule()
    /**
     * Counts onRequireLogin calls; granted holds the message passed to onProGranted and stays null
     * until then.
     */
    private var loginRequested = 0
    private var granted: String? = null

    @Before
    fun setUp() {
        StubServer.ensureStarted()
        // The current user is set asynchronously, so this polls with the main looper turning until
        // it exists.
        waitFor { WeChatHelper.currentUser.value != null }
    }

    @After
    fun tearDown() = resetAppState()

    private fun show() {
        // Built from the same repository classes the app uses, so the submitter works with a real
        // view model over the stub server.
        val subscriptions = SubscriptionViewModel(
            BillingRepository(app), SettingsRepository(app, NetworkClient.apiService), AlipayRepository(app),
            AlipayApiService(), ApiManager.getInstance(app),
        )
        // The composition copies WeChatHelper's user into this state on each recomposition, and
        // the submitter reads the same state, so a login made before show reaches both.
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
        // The first tap opens the dialog. Its confirm button carries the same text and is the last
        // such node, and an empty link skips typing so that validation can be reached.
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
        // No dialog opens when login is required.
        compose.onNodeWithText("提交笔记链接").assertDoesNotExist()
    }

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun aLoggedInUsersLinkAwaitsReviewAndBadLinksShowTheirError() {
        // The returned user's openid doubles as the server-side user id in the calls below.
        val openid = WeChatAnswer.logIn(app, "promotion-test").wechatOpenid
        show()
        // An empty link only shows a validation message and leaves the dialog open, so the same
        // field takes the next link.
        submit("")
        compose.onNodeWithText("请输入笔记链接").assertExists()
        // A link on an unrelated host is refused by the server with 400, and the screen shows that
        // error.
        compose.onNode(hasSetTextAction()).performTextInput("https://example.com/post")
        compose.onAllNodesWithText("提交").onLast().performClick()
        waitForText("提交链接失败: 400")

        // Cancel closes the dialog, which stayed open after the error.
        compose.onAllNodesWithText("取消").onLast().performClick()
        compose.mainClock.advanceTimeBy(10_000) // the error snackbar goes away
        // With no grant mark, a valid link is accepted for review: no Pro message, and the
        // subscription is still not Pro.
        submit("https://www.xiaohongshu.com/explore/6600")
        waitForText("链接提交成功，我们会尽快审核")
        assertNull(granted)
        val api = ApiManager.getInstance(app)
        assertFalse(awaitOnMainLooper { api.getUserSubscription(openid) }!!.isProMember)
        // the link was recorded: marked now, the user's next link is not its first and gets nothing
        StubServer.allowActivityGrant(openid)
        assertFalse(awaitOnMainLooper { api.submitUserPostLink(openid, "https://xhslink.com/a/b") }.getOrThrow().grantedPro)
    }

    @Test
    fun aUserMarkedByTheTestGetsProForItsFirstLinkOnly() {
        // Marking the user before the first link makes that link grant Pro, and the callback's
        // message must mention the 7 days.
        StubServer.allowActivityGrant(WeChatAnswer.logIn(app, "promotion-grant-test").wechatOpenid)
        show()
        submit("https://www.xiaohongshu.com/explore/6601")
        compose.waitUntil(10_000) { granted != null }
        assertTrue(granted!!.contains("7 天 Pro"))
        // A second link grants nothing new, and the screen shows the current Pro expiration
        // instead.
        submit("https://xhslink.com/a/again")
        waitForText("当前 Pro 到期时间")
    }
}
