/*
 * Tests the dialog for adding, viewing and editing pickup codes by driving the real home list,
 * PickupListScreen, under Robolectric with an in-memory Room database behind
 * PickupCodeRepositoryImpl. Each test renders the list with showList and opens the dialog from the
 * add button or from a card. It fills the dialog by pasting an SMS through the system clipboard or
 * by typing, then taps confirm or save. The stored rows are read back with storedWhen, which keeps
 * advancing the main looper until the write shows up in the repository. The user and remaining
 * states are handed to the screen so the quota test can preset them and read remaining afterwards.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.obmetia.pickupcode.android.data.local.AppDatabase
import com.obmetia.pickupcode.android.data.local.SettingsRepository
import com.obmetia.pickupcode.android.data.repository.PickupCodeRepositoryImpl
import com.obmetia.pickupcode.android.domain.model.PickupCode
import com.obmetia.pickupcode.android.domain.model.User
import com.obmetia.pickupcode.android.domain.usecase.SMSParserUseCase
import com.obmetia.pickupcode.android.registerComponentActivity
import com.obmetia.pickupcode.android.resetAppState
import com.obmetia.pickupcode.android.util.SmsUsageManager
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AddPickupCodeDialogTest {
    /**
     * The application context backs the database, the settings and the clipboard, and is cast to
     * Application to read the next started activity.
     */
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * JUnit applies lower rule orders first, so registerComponentActivity at order 0 is set up
     * before the compose rule at order 1.
     */
    @get:Rule(order = 0)
    val registerActivity = registerComponentActivity()

    @get:Rule(order = 1)
    val compose = createComposeRule()
    /**
     * The test thread reads the DAO through runBlocking, and Robolectric runs it as the main
     * thread, so Room's main-thread check has to be turned off.
     */
    private val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()
    /**
     * The same SettingsRepository instance is passed to both the repository and the screen.
     */
    private val settings = SettingsRepository(context)
    private val repo = PickupCodeRepositoryImpl(db.pickupCodeDao(), settings)
    /**
     * Starts null; only the quota test sets it, to 0, and later checks that the screen left it at
     * 0.
     */
    private val remaining = mutableStateOf<Int?>(null)
    /**
     * Only the quota test sets a user; the other tests run with none.
     */
    private val user = mutableStateOf<User?>(null)

    /**
     * The in-memory database is left open: a write that the screen started may still be ending
     * after its row is visible here (Room then asks the closed database for its transaction), and
     * closing under it fails the test.
     */
    @After
    fun close() = resetAppState()

    /** The home list as the app shows it; the dialog opens from its add button or a tapped card. */
    private fun showList(isProMember: Boolean = true) = compose.setContent {
        // The first argument is a snapshot read synchronously at composition, so any codes must be
        // inserted before showList is called, as the view and edit tests do.
        PickupListScreen(
            runBlocking { repo.getAllPickupCodesSync() }, repo, null, isProMember, {}, {}, user, remaining, settings,
            db.userDao(), SMSParserUseCase(), true, false, {},
        )
    }

    /**
     * The dialog opens in add mode from the button found by its content description.
     */
    private fun openAdd(isProMember: Boolean = true) {
        showList(isProMember)
        compose.onNodeWithContentDescription("添加取件码").performClick()
    }

    /**
     * The SMS is put on the system clipboard as plain text before the paste button is tapped, so
     * the dialog reads it from there rather than from typed input.
     */
    private fun paste(sms: String) {
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("sms", sms))
        compose.onNodeWithText("粘贴短信").performClick()
    }

    /** Lets the dialog's delayed confirm / dismiss run until [condition] holds. */
    private fun settle(condition: () -> Boolean) = compose.waitUntil(10_000) {
        // Each poll moves the paused main looper's clock 100 ms ahead so delayed runnables fire.
        // For example, a task posted with a 250 ms delay runs on the third poll, and waitUntil
        // gives up after 10 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        condition()
    }

    /**
     * Polls the repository until condition accepts the list, then reads it once more and returns
     * that read. If it never does, waitUntil throws after 10 s.
     */
    private fun storedWhen(condition: (List<PickupCode>) -> Boolean): List<PickupCode> {
        settle { condition(runBlocking { repo.getAllPickupCodesSync() }) }
        return runBlocking { repo.getAllPickupCodesSync() }
    }

    @Test
    fun pastedSmsIsParsedEditedAndStored() {
        openAdd()
        // A pro member is shown no free-quota line.
        compose.onNodeWithText("本月剩余免费次数").assertDoesNotExist()
        paste("【丰巢】您的顺丰快递已放入科技园丰巢柜，取件码87654321，请尽快取件。")
        // Finding an editable node whose text is exactly the parsed location proves the parser
        // filled that field before it is replaced.
        compose.onNode(hasSetTextAction() and hasText("科技园丰巢柜")).performTextReplacement("科技园北门丰巢柜")
        // The confirm button is scrolled into view first, because performClick needs the node to
        // be displayed.
        compose.onNodeWithContentDescription("确认").performScrollTo().performClick()
        // single() fails if the confirm stored no row or more than one.
        val code = storedWhen { it.isNotEmpty() }.single()
        // The code, courier and signature come from the SMS, while the location is the edited
        // value, not the parsed one.
        assertEquals(listOf("87654321", "顺丰", "科技园北门丰巢柜", "丰巢"), listOf(code.code, code.courier, code.location, code.signature))
        // After the dialog closes, the new code also appears as a card in the list.
        compose.onNodeWithText("87654321").assertExists()
    }

    @Test
    fun severalCodesAreAllStored() {
        openAdd()
        // This time the SMS is typed into the dialog's first text field instead of being pasted.
        // It holds two codes that share one location.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("【兔喜生活】您有2个包裹已到阳光花园兔喜超市，取件码为12-1-3001，12-1-3002。")
        compose.onNodeWithText("识别到 2 个取件码").assertExists()
        compose.onNodeWithContentDescription("确认").performClick()
        // The codes are compared as a set, so the order in which they are stored does not matter.
        assertEquals(setOf("12-1-3001", "12-1-3002"), storedWhen { it.size == 2 }.map { it.code }.toSet())
    }

    @Test
    fun aFreeUserPastTheQuotaIsCountedAndTheCodeIsLocked() {
        // A free user who has already used 30 SMS parses.
        val free = User(id = "u1", wechatOpenid = "o1", nickname = "小明", headimgurl = "", sex = 1, province = "",
            city = "", country = "", lastLoginTime = 1, createdTime = 1, updatedTime = 1, smsCountUsed = 30)
        runBlocking {
            db.userDao().insertUser(free)
            // Dates u1's usage to the month that SmsUsageManager reports as current.
            settings.setSmsUsageMonth("u1", SmsUsageManager.currentMonthString())
        }
        user.value = free
        // With no free parses left, the dialog shows "0 次", as the next assertion checks.
        remaining.value = 0
        openAdd(isProMember = false)
        compose.onNodeWithText("0 次").assertExists()
        paste("【中通快递】您的包裹已到幸福小区菜鸟驿站，请凭取件码3-2-1234取件，有疑问请联系13812345678。")
        compose.onNodeWithContentDescription("确认").performClick()
        // The code is still saved, but locked behind pro.
        assertEquals(true, storedWhen { it.isNotEmpty() }.single().requiresProToView)
        // The remaining count stays at 0 and does not go below it.
        assertEquals(0, remaining.value)
        // The used count goes from 30 to 31 for this one parse.
        assertEquals(31, runBlocking { db.userDao().getUserById("u1") }?.smsCountUsed)
    }

    private val stored = PickupCode(
        id = "v1", code = "5-6-7890", courier = "韵达", location = "学府路韵达驿站", phoneNumber = "13800000000",
        shortLink = "u.cainiao.com/AbC123", signature = "韵达快递", originalSMS = "【韵达快递】请凭5-6-7890来取件",
    )

    @Test
    fun viewModeShowsTheCodeAndOpensItsLink() {
        runBlocking { repo.insertPickupCode(stored) }
        showList()
        // Tapping an existing card opens the dialog in view mode rather than add mode.
        compose.onNodeWithText("5-6-7890").performClick()
        listOf("韵达", "13800000000", "待取包裹", "【韵达快递】请凭5-6-7890来取件").forEach {
            compose.onNodeWithText(it).assertExists()
        }
        compose.onNodeWithText("u.cainiao.com/AbC123").performScrollTo().performClick()
        assertEquals("https://u.cainiao.com/AbC123", shadowOf(context as android.app.Application).nextStartedActivity.dataString)
    }

    @Test
    fun editedCodeIsSaved() {
        runBlocking { repo.insertPickupCode(stored) }
        showList()
        compose.onNodeWithText("5-6-7890").performClick()
        // Edit mode turns the shown fields into text inputs, so the code can be matched as
        // editable text.
        compose.onNodeWithContentDescription("编辑").performClick()
        compose.onNode(hasSetTextAction() and hasText("5-6-7890")).performTextReplacement("5-6-7899")
        compose.onNodeWithContentDescription("保存").performScrollTo().performClick()
        // Waits for the single stored row to carry the new code; an insert of a second row would
        // make single() fail.
        assertEquals("5-6-7899", storedWhen { it.single().code == "5-6-7899" }.single().code)
    }

    @Test
    fun undoingAPickupMarksTheCodePendingAndCloses() {
        // A copy of the fixture that is already completed, so the card appears under the picked-up
        // tab.
        val done = stored.copy(isCompleted = true, dateCompleted = 2_000)
        runBlocking { repo.insertPickupCode(done) }
        showList()
        // The picked-up tab label carries its count, here 1.
        compose.onNodeWithText("已取 (1)").performClick()
        compose.onNodeWithText("5-6-7890").performClick()
        compose.onNodeWithText("已完成取件").assertExists()
        compose.onNodeWithText("取消完成状态").performScrollTo().performClick()
        // The row must first go back to pending in the database.
        storedWhen { !it.single().isCompleted }
        // After that, the list must show the pending tab with one code; runCatching turns the
        // failed assertion into false so polling can continue.
        settle { runCatching { compose.onNodeWithText("待取 (1)").assertExists() }.isSuccess }
    }
}
