/*
 * Runs the home list's user actions through PickupListScreen with PickupCodeRepositoryImpl on an
 * in-memory Room database. show inserts the given codes, then composes the screen with a
 * synchronous snapshot of them, and plain counters and flags record the subscription, settings and
 * update callbacks. Because repository writes and recompositions finish asynchronously, tests wait
 * with compose.waitUntil on stored() or on waitForText instead of asserting right after a tap. The
 * preferences DataStore is cleared before each test, so values such as the real-SMS flag set in
 * the demo test do not carry over.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.datastore.preferences.core.edit
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.obmetia.pickupcode.android.data.local.AppDatabase
import com.obmetia.pickupcode.android.data.local.SettingsRepository
import com.obmetia.pickupcode.android.data.local.dataStore
import com.obmetia.pickupcode.android.data.repository.PickupCodeRepositoryImpl
import com.obmetia.pickupcode.android.domain.model.PickupCode
import com.obmetia.pickupcode.android.domain.model.User
import com.obmetia.pickupcode.android.domain.usecase.SMSParserUseCase
import com.obmetia.pickupcode.android.registerComponentActivity
import com.obmetia.pickupcode.android.resetAppState
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The home list's jobs through PickupListScreen with the real repository. */
@RunWith(RobolectricTestRunner::class)
class PickupListScreenTest {
    /**
     * The application context backs the database, SettingsRepository and the DataStore cleared in
     * clearSettings.
     */
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * At order 0 this rule is applied before the compose rule at order 1.
     */
    @get:Rule(order = 0)
    val activity = registerComponentActivity()

    @get:Rule(order = 1)
    val compose = createComposeRule()
    /**
     * The test reads the DAO through runBlocking on the main thread, which Room refuses unless
     * main-thread queries are allowed.
     */
    private val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()
    private val settings = SettingsRepository(context)
    private val repo = PickupCodeRepositoryImpl(db.pickupCodeDao(), settings)
    /**
     * Incremented on each subscription request; the locked-code test expects 2.
     */
    private var subscriptionOpened = 0
    /**
     * Holds the last Boolean the settings callback received.
     */
    private var settingsOpened = false
    /**
     * Counts taps on the pending-update entry in the drawer.
     */
    private var updateShown = 0

    @Before
    fun clearSettings() {
        // Clears every key in the DataStore, not just a few, so each test starts from empty
        // preferences.
        runBlocking { context.dataStore.edit { it.clear() } }
    }

    /**
     * The in-memory database is left open: a write that the screen started may still be ending
     * after its row is visible here (Room then asks the closed database for its transaction), and
     * closing under it fails the test.
     */
    @After
    fun close() = resetAppState()

    /**
     * The codes are inserted before setContent because the list argument is read only once, when
     * the content is composed.
     */
    private fun show(vararg codes: PickupCode, isPro: Boolean = true, hasPendingUpdate: Boolean = false) {
        runBlocking { codes.forEach { repo.insertPickupCode(it) } }
        compose.setContent {
            PickupListScreen(
                runBlocking { repo.getAllPickupCodesSync() }, repo, null, isPro, { subscriptionOpened++ },
                { settingsOpened = it }, mutableStateOf<User?>(null), mutableStateOf(null), settings, db.userDao(),
                SMSParserUseCase(), true, hasPendingUpdate, { updateShown++ },
            )
        }
    }

    /**
     * A synchronous read of every stored code, used as a polling condition.
     */
    private fun stored() = runBlocking { repo.getAllPickupCodesSync() }

    /**
     * runCatching turns the failed existence assertion into false, so waitUntil keeps polling for
     * up to 5 s.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(5_000) { runCatching { compose.onNodeWithText(text).assertExists() }.isSuccess }

    @Test
    fun pickingUpACodeMovesItToThePickedUpTabUnderItsDate() {
        // A single pending code, with no completed ones.
        show(PickupCode(id = "a", code = "3-1-5012", courier = "中通"))
        compose.onNodeWithText("取件").performClick()
        // The database write is awaited before the tab label, which only changes once that write
        // is observed.
        compose.waitUntil(5_000) { stored().single().isCompleted }
        waitForText("已取 (1)")
        compose.onNodeWithText("已取 (1)").performClick()
        waitForText("3-1-5012")
        // The date group header shows the number of codes completed that day.
        compose.onNodeWithText("1 件").assertExists()
    }

    @Test
    fun swipingLeftGoesToPickedUpThenSettingsAndRightComesBack() {
        // The only code is completed, so the pending tab is empty and the picked-up tab lists A-1.
        show(PickupCode(id = "a", code = "A-1", courier = "圆通", isCompleted = true, dateCompleted = 1_000))
        // 在列表区域内滑动
        compose.onNodeWithText("暂无待取包裹").performTouchInput { swipeLeft() }
        // From the picked-up tab, a right swipe returns to the pending tab.
        compose.onNodeWithText("A-1").performTouchInput { swipeRight() }
        compose.onNodeWithText("暂无待取包裹").performTouchInput { swipeLeft() }
        // A left swipe on the picked-up tab, the last tab, goes on to settings through the
        // callback.
        compose.onNodeWithText("A-1").performTouchInput { swipeLeft() }
        assertTrue(settingsOpened)
    }

    @Test
    fun bulkPickupCompletesEveryPendingCode() {
        // Two pending codes with no explicit id.
        show(PickupCode(code = "1-1", courier = "韵达"), PickupCode(code = "1-2", courier = "韵达"))
        compose.onNodeWithText("全部取件").performClick()
        // The bulk pickup only runs after this confirmation.
        compose.onNodeWithText("确定").performClick()
        compose.waitUntil(5_000) { stored().all { it.isCompleted } }
        // The completion message counts the codes it picked up, here 2.
        waitForText("已全部取出 2 个包裹")
    }

    @Test
    fun deleteRemovesOnlyPickedUpCodes() {
        // One pending and one completed code, so deletion has something it must leave alone.
        show(PickupCode(code = "9-9", courier = "申通"), PickupCode(code = "7-7", courier = "申通", isCompleted = true, dateCompleted = 5))
        compose.onNodeWithText("已取 (1)").performClick()
        compose.onNodeWithText("删除已取").performClick()
        compose.onNodeWithText("删除").performClick()
        // Only the pending 9-9 may remain.
        compose.waitUntil(5_000) { stored().map { it.code } == listOf("9-9") }
    }

    @Test
    fun aLockedCodeLeadsToSubscriptionInsteadOfPickupOrView() {
        // A locked code shown to a non-pro user.
        show(PickupCode(code = "5-5-5555", courier = "中通", requiresProToView = true), isPro = false)
        // The real code is never rendered for a locked card.
        compose.onNodeWithText("5-5-5555").assertDoesNotExist()
        compose.onNodeWithText("解锁").performClick()
        // Both the unlock button and the masked code send the user to subscription, giving 2
        // calls, and neither completes the code.
        compose.onNodeWithText("••••••").performClick()
        assertEquals(2, subscriptionOpened)
        assertTrue(stored().none { it.isCompleted })
    }

    @Test
    fun filteringBySignatureKeepsOnlyThatSignature() {
        show(PickupCode(code = "1-1", courier = "中通", signature = "兔喜"), PickupCode(code = "2-2", courier = "中通", signature = "驿站"))
        compose.onNodeWithText("筛选").performClick()
        // The 2-2 card also carries the text 驿站, so the matcher excludes nodes that also contain
        // 2-2 in order to hit the filter option.
        compose.onNode(hasText("驿站") and !hasText("2-2")).performClick()
        compose.onNodeWithText("1-1").assertDoesNotExist()
        compose.onNodeWithText("2-2").assertExists()
    }

    @Test
    fun theDemoCardShowsUntilARealSmsArrivesAndCanBePickedUp() {
        // With no codes stored and the DataStore cleared, the list shows the demo card 8-2-1024.
        show()
        compose.onNodeWithText("8-2-1024").assertExists()
        compose.onNodeWithText("取件").performClick()
        waitForText("已取件")
        // Once real SMS data is flagged, the demo card must leave the list without the screen
        // being recreated.
        runBlocking { settings.setHasRealSmsData(true) }
        compose.waitUntil(5_000) { runCatching { compose.onNodeWithText("8-2-1024").assertDoesNotExist() }.isSuccess }
    }

    @Test
    fun theDrawerOffersThePendingUpdate() {
        // No codes are needed; only the drawer's update entry is under test.
        show(hasPendingUpdate = true)
        compose.onNodeWithContentDescription("菜单").performClick()
        compose.onNodeWithText("发现新版本").performClick()
        // The entry calls the update callback exactly once.
        assertEquals(1, updateShown)
    }
}
