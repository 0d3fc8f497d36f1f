/*
 * Tests WeChat login and logout through LoginScreen under a Compose rule and through answers that
 * WeChatAnswer delivers. setUp waits for the anonymous user the app creates at start, so each test
 * begins from that user. Screen tests turn off the Compose clock's auto-advance and move it in
 * 1-second steps, so each click's effects are rendered before the next assertion.
 */
package com.obmetia.pickupcode.android.wxapi

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.obmetia.pickupcode.android.StubServer
import com.obmetia.pickupcode.android.WeChatAnswer
import com.obmetia.pickupcode.android.data.local.DatabaseSingleton
import com.obmetia.pickupcode.android.presentation.ui.screen.LoginScreen
import com.obmetia.pickupcode.android.registerComponentActivity
import com.obmetia.pickupcode.android.resetAppState
import com.obmetia.pickupcode.android.util.UmengAnalyticsHelper
import com.obmetia.pickupcode.android.util.WeChatHelper
import com.obmetia.pickupcode.android.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Login and logout with WeChat: the WeChat app's answer is delivered to WXEntryActivity as WeChat sends it. */
@RunWith(RobolectricTestRunner::class)
class WeChatLoginTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Order 0 makes this rule run before the compose rule, which has order 1.
     */
    @get:Rule(order = 0)
    val activity = registerComponentActivity()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    @Before
    fun setUp() {
        StubServer.ensureStarted()
        waitFor { WeChatHelper.currentUser.value != null }
    }

    @After
    fun tearDown() = resetAppState()

    private fun answer(code: String, errCode: Int = 0) = WeChatAnswer.deliver(app, code, errCode)

    @Test
    fun withoutWeChatTheScreenSaysSoAndConsentStartsAnalytics() {
        // With autoAdvance off, time moves only on advanceTimeBy, so recomposition happens at the
        // explicit 1-second steps.
        compose.mainClock.autoAdvance = false
        compose.setContent { LoginScreen() }
        compose.mainClock.advanceTimeBy(1_000)
        // Analytics consent must be absent before the consent dialog is accepted.
        assertFalse(UmengAnalyticsHelper.hasUserConsent(app))
        compose.onNodeWithText("微信登录").performClick()
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithText("同意").performClick()
        compose.mainClock.advanceTimeBy(1_000)
        // The test environment has no WeChat client, so accepting ends in the install prompt
        // instead of a login.
        compose.onNodeWithText("请先安装微信客户端").assertExists()
        assertTrue(UmengAnalyticsHelper.hasUserConsent(app))
    }

    @Test
    fun weChatsAnswerLogsInWithASessionAndLogoutReturnsToAnonymous() {
        val user = WeChatAnswer.logIn(app, "login-test")
        assertTrue(WeChatHelper.loginState.value!!.success)
        assertTrue(user.nickname.startsWith("微信用户"))
        val dao = DatabaseSingleton.getDatabase(app).userDao()
        // A successful login leaves an active session for the user in Room.
        assertNotNull(runBlocking { dao.getActiveSession(user.id) })

        WeChatHelper.logout()
        // Logout finishes asynchronously; the current user goes back to one without a WeChat
        // binding.
        waitFor { WeChatHelper.currentUser.value?.let { !it.isWeChatBound() } == true }
        assertNull(runBlocking { dao.getActiveSession(user.id) })
        assertFalse(WeChatHelper.isLoggedIn())

        // Logging in again with the same code returns the same user id, so the account is reused,
        // not created anew.
        assertEquals(user.id, WeChatAnswer.logIn(app, "login-test").id)
    }

    @Test
    fun aCancelledOrFailedLoginShowsItsMessage() {
        compose.mainClock.autoAdvance = false
        compose.setContent { LoginScreen() }
        // errCode -2 is WeChat's user-cancel code, so the code string plays no part here.
        answer("ignored", errCode = -2)
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithText("用户取消登录").assertExists()

        answer(" ")
        // A blank code leads to a server connection failure, which arrives asynchronously, so the
        // test waits on loginState before advancing the clock.
        waitFor { WeChatHelper.loginState.value?.message == "服务器连接失败" }
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithText("服务器连接失败").assertExists()
    }
}
