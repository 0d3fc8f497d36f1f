/*
 * Sends SMS broadcasts built by SmsPdu to the app's receivers, then checks the outcome in Room, in
 * posted notifications and in the stub server's usage count. setUp waits for the anonymous user
 * the app creates at start, and every count is read or seeded against that user's id. Receivers
 * finish their work asynchronously, so the tests poll with waitFor instead of asserting right
 * after deliver. usedThisMonth seeds the monthly count and subscription state directly in the
 * database to reach the 30-message limit without sending thirty messages.
 */
package com.obmetia.pickupcode.android.receiver

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.IntentFilter
import android.provider.Telephony
import androidx.test.core.app.ApplicationProvider
import com.obmetia.pickupcode.android.SmsPdu
import com.obmetia.pickupcode.android.StubServer
import com.obmetia.pickupcode.android.awaitOnMainLooper
import com.obmetia.pickupcode.android.data.local.DatabaseSingleton
import com.obmetia.pickupcode.android.data.local.SettingsRepository
import com.obmetia.pickupcode.android.data.remote.ApiManager
import com.obmetia.pickupcode.android.domain.model.User
import com.obmetia.pickupcode.android.resetAppState
import com.obmetia.pickupcode.android.util.SmsUsageManager
import com.obmetia.pickupcode.android.util.WeChatHelper
import com.obmetia.pickupcode.android.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** An SMS delivered as the phone delivers it, through the receiver the manifest registers. */
@RunWith(RobolectricTestRunner::class)
class SmsIntakeTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val db = DatabaseSingleton.getDatabase(app)
    /**
     * Assigned in setUp; reading it before then throws.
     */
    private lateinit var user: User

    @Before
    fun setUp() {
        StubServer.ensureStarted()
        // Without this grant, the receiver's notification could not be posted and counted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // 启动时没有登录用户：应用为本机创建匿名用户
        waitFor { WeChatHelper.currentUser.value != null }
        user = WeChatHelper.currentUser.value!!
    }

    @After
    fun tearDown() = resetAppState()

    /**
     * Returns as soon as the broadcast is sent; parsing, storing and counting happen later.
     */
    private fun deliver(body: String) = app.sendBroadcast(SmsPdu.smsReceivedIntent("10690000", body))

    private fun storedCodes() = runBlocking { db.pickupCodeDao().getAllPickupCodesSync() }

    private fun usedThisMonth(used: Int, pro: Boolean = false) = runBlocking {
        db.userDao().setSmsCount(user.id, used, 1)
        db.userDao().updateSubscriptionStatus(user.id, pro, 1)
        // Records the current month as the usage month, so the seeded count is taken as this
        // month's.
        SettingsRepository(app).setSmsUsageMonth(user.id, SmsUsageManager.currentMonthString())
    }

    @Test
    fun aPickupSmsIsStoredNotifiedAndCountedOnceOnTheServer() {
        val api = ApiManager.getInstance(app)
        // Reading the server count first lets the last assertion check for exactly one more,
        // whatever earlier tests left there.
        val usedOnServer = awaitOnMainLooper { api.fetchSmsUsage(user.id) }!!.usedSmsCount!!
        // A message with no pickup code; single() below proves it stored nothing, and the counts
        // prove it was not counted.
        deliver("您好，今天天气晴，注意防晒。")
        deliver("【菜鸟驿站】您的中通包裹已到幸福小区东门菜鸟驿站，请凭取件码 6-3-2041 及时取件。")
        waitFor { storedCodes().isNotEmpty() }
        val code = storedCodes().single()
        assertEquals("6-3-2041", code.code)
        assertTrue(!code.requiresProToView)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitFor { notifications.allNotifications.size == 1 }
        waitFor { runBlocking { db.userDao().getUserById(user.id) }?.smsCountUsed == 1 }
        waitFor { awaitOnMainLooper { api.fetchSmsUsage(user.id) }?.usedSmsCount == usedOnServer + 1 }
    }

    @Test
    fun pastThirtyInAMonthNewCodesAreLockedButNotForPro() {
        // With 29 used, the first of the two codes is the 30th and stays visible, while the second
        // is the 31st and is locked; the count ends at 31.
        usedThisMonth(29)
        deliver("【兔喜生活】您有2个包裹已到阳光花园兔喜超市，取件码为12-1-3001，12-1-3002。")
        waitFor { storedCodes().size == 2 }
        assertEquals(mapOf("12-1-3001" to false, "12-1-3002" to true), storedCodes().associate { it.code to it.requiresProToView })
        waitFor { runBlocking { db.userDao().getUserById(user.id) }?.smsCountUsed == 31 }

        // A Pro user at 40 gets the new code unlocked, and the count stays at 40, so Pro messages
        // are not counted.
        usedThisMonth(40, pro = true)
        deliver("【丰巢】您的顺丰快递已存入丰巢快递柜，取件码 58213746，请于今日内取件。")
        waitFor { storedCodes().size == 3 }
        assertTrue(storedCodes().none { it.code == "58213746" && it.requiresProToView })
        assertEquals(40, runBlocking { db.userDao().getUserById(user.id) }?.smsCountUsed)
    }

    @Test
    fun theOlderReceiverParsesTheJoinedPartsOfALongSms() {
        // 只让旧接收器收这条短信：Robolectric 会把它也投给清单里的 SMSReceiverOptimized
        shadowOf(app).registeredReceivers.map { it.broadcastReceiver }.filterIsInstance<SMSReceiverOptimized>().forEach { app.unregisterReceiver(it) }
        app.registerReceiver(SMSReceiver(), IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION), Context.RECEIVER_EXPORTED)
        // 78 字，分两段：第一段止于 "取件码 6-3"，第二段以 "-2041" 开头
        val body = "【菜鸟驿站】您的中通包裹已到幸福小区东门菜鸟驿站，营业时间为每天早上八点到晚上九点，节假日照常营业，周末也可以取件，请凭取件码 6-3-2041 及时取件。"
        deliver(body)
        waitFor { storedCodes().isNotEmpty() }
        // Exactly one full code is expected; parsing either part alone would yield only a fragment
        // of it.
        assertEquals(listOf("6-3-2041"), storedCodes().map { it.code })
        // 等接收器走完（最后一步是数据更新广播），免得它在下个测试里再打开数据库
        waitFor { shadowOf(app).broadcastIntents.any { it.action == "com.obmetia.pickupcode.android.DATA_UPDATED" } }
    }
}
