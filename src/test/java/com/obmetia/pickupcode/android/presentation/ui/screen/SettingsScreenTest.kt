/*
 * Drives SettingsScreen with a real SettingsViewModel over SettingsRepository. Each test checks
 * what a control writes to the preferences DataStore and, for reminders, the unique work it leaves
 * in WorkManager. setUp sets up a test WorkManager with SynchronousExecutor, so enqueued work can
 * be read back at once, and clears the DataStore so every test starts from empty preferences. show
 * builds a fresh view model and waits for it to load before any tap. awaitStored then polls the
 * repository's flows while running the main looper, and reminderWork reads the unique reminder
 * work.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.obmetia.pickupcode.android.data.local.DatabaseSingleton
import com.obmetia.pickupcode.android.data.local.SettingsRepository
import com.obmetia.pickupcode.android.data.local.dataStore
import com.obmetia.pickupcode.android.domain.model.PickupCode
import com.obmetia.pickupcode.android.presentation.viewmodel.SettingsViewModel
import com.obmetia.pickupcode.android.registerComponentActivity
import com.obmetia.pickupcode.android.resetAppState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    /**
     * The same Application backs the repository, the view model, WorkManager and the permission
     * shadow.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()

    @get:Rule(order = 0)
    val activity = registerComponentActivity()

    @get:Rule(order = 1)
    val compose = createComposeRule()
    /**
     * One repository is shared by the screen's view model and the test's own reads and writes.
     */
    private val repo = SettingsRepository(app)
    /**
     * Counts subscription requests; pro paths expect 0 and the non-pro switch test expects 2.
     */
    private var subscriptionOpened = 0

    @Before
    fun setUp() {
        // The test WorkManager must be set up before any view model can schedule work, which is
        // why this runs before show.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        runBlocking { app.dataStore.edit { it.clear() } }
    }

    @After
    fun tearDown() = resetAppState()

    private fun show(isPro: Boolean) {
        // A new view model per show call, so it loads whatever the test wrote to the repository
        // just before.
        val viewModel = SettingsViewModel(repo, app)
        compose.setContent {
            // The version string passed here is the one faqDialogOpensAndVersionIsShown looks for.
            SettingsScreen(viewModel, isPro, { subscriptionOpened++ }, "2.3.4", null, {}, {}, {}, false, {})
        }
        // 等设置读出后再操作
        compose.waitUntil(5000) { viewModel.uiState.value.reminderEnabled == runBlocking { repo.reminderEnabled.first() } }
    }

    /**
     * Rows further down the screen are scrolled into view before they are clicked.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Options are clicked without scrolling.
     */
    private fun choose(option: String) = compose.onNodeWithText(option).performClick()
    /**
     * Switches are found by content description, which is their row title.
     */
    private fun toggle(title: String) = compose.onNodeWithContentDescription(title).performScrollTo().performClick()
    // DataStore 在调用方（主线程）上执行 edit 的变换，轮询时要让主线程跑起来
    private fun <T> awaitStored(flow: Flow<T>, expected: T) = compose.waitUntil(5000) {
        shadowOf(Looper.getMainLooper()).idle()
        runBlocking { flow.first() } == expected
    }
    /**
     * Looks up the unique work by name; get() blocks until the list is ready, and an empty list
     * means nothing is scheduled.
     */
    private fun reminderWork() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("pickup_reminder_work").get()

    @Test
    fun proSwitchesStoreTheSettingAndScheduleTheReminder() {
        // Both switches start off, so each tap turns them on.
        runBlocking { repo.setNotificationEnabled(false); repo.setReminderEnabled(false) }
        // The notification permission is granted up front; the non-pro test does not grant it.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        show(isPro = true)
        toggle("待取件通知")
        awaitStored(repo.notificationEnabled, true)
        toggle("未取件定时提醒")
        awaitStored(repo.reminderEnabled, true)
        // Turning the reminder on leaves exactly one enqueued unique work.
        assertEquals(WorkInfo.State.ENQUEUED, reminderWork().single().state)
        assertEquals(0, subscriptionOpened)
    }

    @Test
    fun nonProSwitchesOpenSubscriptionAndStayOff() {
        runBlocking { repo.setNotificationEnabled(false); repo.setReminderEnabled(false) }
        show(isPro = false)
        // For a non-pro user, each tap only requests subscription.
        toggle("待取件通知")
        toggle("未取件定时提醒")
        compose.waitForIdle()
        assertEquals(2, subscriptionOpened)
        // Besides the stored values, the switches on screen must also stay off.
        compose.onNodeWithContentDescription("待取件通知").assertIsOff()
        compose.onNodeWithContentDescription("未取件定时提醒").assertIsOff()
        assertFalse(runBlocking { repo.notificationEnabled.first() || repo.reminderEnabled.first() })
        // No reminder work may be scheduled.
        assertEquals(emptyList<WorkInfo>(), reminderWork())
    }

    @Test
    fun reminderTimeChangeReschedules() {
        show(isPro = true)
        // Nothing is scheduled before the time changes.
        assertEquals(emptyList<WorkInfo>(), reminderWork())
        click("每天 18:00 提醒")
        compose.onNodeWithText("19").performClick()
        // The hour picked in the dialog is saved only after this confirmation.
        compose.onNodeWithText("确定").performClick()
        // The stored time is the pair (hour, minute), here 19 and 0.
        awaitStored(repo.reminderTime, 19 to 0)
        compose.onNodeWithText("每天 19:00 提醒").assertExists()
        // Changing the time leaves exactly one enqueued reminder work.
        assertEquals(WorkInfo.State.ENQUEUED, reminderWork().single().state)
    }

    @Test
    fun widgetSwitchAndOptionChoicesAreStoredAndRetentionApplied() {
        // One day in milliseconds.
        val day = 24 * 60 * 60 * 1000L
        val now = System.currentTimeMillis()
        // Retention acts on the app's shared database, so the rows go through DatabaseSingleton
        // and not an in-memory database.
        val dao = DatabaseSingleton.getDatabase(app).pickupCodeDao()
        runBlocking {
            // Completed 10 days ago, completed 1 day ago, and pending for 30 days. With 7-day
            // retention, only the first is past the limit.
            dao.insertPickupCodes(listOf(
                PickupCode(id = "old", code = "1", courier = "中通", isCompleted = true, dateCompleted = now - 10 * day),
                PickupCode(id = "recent", code = "2", courier = "中通", isCompleted = true, dateCompleted = now - day),
                PickupCode(id = "pending", code = "3", courier = "中通", dateAdded = now - 30 * day),
            ))
        }
        // These options work for non-pro users too.
        show(isPro = false)
        toggle("小组件显示地址")
        awaitStored(repo.widgetShowAddress, false)
        click("首页身份码入口展示")
        choose("菜鸟身份码")
        awaitStored(repo.qrCodeDisplayMode, "菜鸟身份码")
        click("扫一扫")
        choose("微信扫一扫")
        awaitStored(repo.scanMode, "微信扫一扫")
        click("历史记录保留")
        choose("7天")
        awaitStored(repo.historyRetention, "7天")
        // Waits until the 10-day-old completed row is gone, while the pending row stays in spite
        // of its 30-day age.
        compose.waitUntil(5000) {
            shadowOf(Looper.getMainLooper()).idle()
            runBlocking { dao.getAllPickupCodesSync() }.map { it.id }.sorted() == listOf("pending", "recent")
        }
    }

    @Test
    fun faqDialogOpensAndVersionIsShown() {
        show(isPro = false)
        // The version passed to show appears on the settings screen.
        compose.onNodeWithText("2.3.4").performScrollTo().assertExists()
        click("常见问题")
        compose.onNodeWithText("查看").assertExists()
    }
}
