/*
 * Calls the app's ApiManager against the stub server started once for the class, checking WeChat
 * code login, a post link that grants Pro once, SMS quota use and pricing. Each test body runs in
 * awaitOnMainLooper, because the app code may switch to Dispatchers.Main while the test thread
 * keeps Robolectric's main looper turning. The server lives for the whole JVM, so each test uses
 * its own login code or user id to keep its server-side records apart.
 */
package com.obmetia.pickupcode.android.data.remote

import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonParser
import com.obmetia.pickupcode.android.StubServer
import com.obmetia.pickupcode.android.awaitOnMainLooper
import com.obmetia.pickupcode.android.data.local.SettingsRepository
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's own server calls, against the stand-in server the pickupcode.baseUrl setting points at. */
@RunWith(RobolectricTestRunner::class)
class ApiManagerTest {
    companion object {
        /**
         * JUnit needs a static method for BeforeClass, hence JvmStatic inside the companion;
         * ensureStarted returns at once when the port already accepts connections.
         */
        @BeforeClass @JvmStatic
        fun server() = StubServer.ensureStarted()
    }

    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val api = ApiManager.getInstance(context)

    /**
     * wechatLogin yields raw JSON text, and the user id sits under data.userId; getOrThrow
     * rethrows a failed call.
     */
    private suspend fun login(code: String): String {
        val json = api.wechatLogin(code).getOrThrow()
        return JsonParser.parseString(json).asJsonObject.getAsJsonObject("data").get("userId").asString
    }

    @Test
    fun wechatCodeLoginGivesTheSameUserForTheSameCodeAndFailsWithoutOne() = awaitOnMainLooper {
        val json = JsonParser.parseString(api.wechatLogin("code-login").getOrThrow()).asJsonObject
        val data = json.getAsJsonObject("data")
        assertTrue(json.get("success").asBoolean)
        assertTrue(data.get("databaseId").asLong > 0)
        // Logging in again with the same code must return the same userId.
        assertEquals(data.get("userId").asString, login("code-login"))

        // A blank code must fail with a message that carries HTTP status 400 after its prefix.
        val failure = api.wechatLogin(" ").exceptionOrNull()
        assertTrue(failure?.message.orEmpty().startsWith("网络请求失败: 400"))
    }

    @Test
    fun postLinkGrantsProOnceAndTheSubscriptionShowsIt() = awaitOnMainLooper {
        val userId = login("post-link")
        assertFalse(api.getUserSubscription(userId)!!.isProMember)
        // Without this mark the stub grants nothing, so the first link below could not grant Pro.
        StubServer.allowActivityGrant(userId)

        // The first link is embedded in surrounding text and grants Pro. The second, on another
        // host, grants nothing and reports the same expiration date.
        val first = api.submitUserPostLink(userId, "看看 https://www.xiaohongshu.com/explore/abc", "xhs").getOrThrow()
        assertTrue(first.grantedPro)
        val second = api.submitUserPostLink(userId, "https://xhslink.com/a/b", "xhs").getOrThrow()
        assertFalse(second.grantedPro)
        assertEquals(first.expirationDate, second.expirationDate)

        val subscription = api.getUserSubscription(userId)!!
        // The grant shows in the subscription as the weekly plan ending on that same date.
        assertEquals("weekly", subscription.currentPlan)
        assertEquals(first.expirationDate, subscription.subscriptionEndDate)
        // A link on an unrelated host is refused even for a user who already holds Pro.
        assertTrue(api.submitUserPostLink(userId, "https://example.com/x").isFailure)
    }

    @Test
    fun consumingSmsCountsAgainstTheMonthlyQuota() = awaitOnMainLooper {
        val userId = "device_quota_test"
        // A monthly limit of 30 minus one use gives the 29 remaining checked below.
        val consumed = api.consumeSmsCount(userId)!!
        assertTrue(consumed.success)
        assertEquals(29, consumed.remainingSmsCount)
        val usage = api.fetchSmsUsage(userId)!!
        assertEquals(1, usage.usedSmsCount)
        assertEquals(30, usage.monthlyLimit)
    }

    @Test
    fun pricingComesFromTheServer() = awaitOnMainLooper {
        // The repository is built with the network service so it can fetch; on success the
        // pricingConfig flow carries the server's three prices.
        val settings = SettingsRepository(context, NetworkClient.apiService)
        assertTrue(settings.fetchPricingConfigFromServer())
        val prices = settings.pricingConfig.first()
        assertEquals(listOf(6.0, 48.0, 98.0), listOf(prices.monthlyPrice, prices.yearlyPrice, prices.lifetimePrice))
    }
}
