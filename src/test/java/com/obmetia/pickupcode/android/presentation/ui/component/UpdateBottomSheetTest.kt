/*
 * Checks the update sheet in two ways: the full MainActivity showing it for version 2.0.0 reported
 * by the stub server, and UpdateBottomSheet alone in a bare ComponentActivity for a forced update.
 * ComponentActivity is registered with Robolectric first because the app's manifest lacks it, and
 * resetAppState in tearDown clears singletons between tests.
 */
package com.obmetia.pickupcode.android.presentation.ui.component

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ActivityScenario
import com.obmetia.pickupcode.android.MainActivity
import com.obmetia.pickupcode.android.StubServer
import com.obmetia.pickupcode.android.data.remote.AppVersionCheckResponse
import com.obmetia.pickupcode.android.presentation.viewmodel.VersionCheckState
import com.obmetia.pickupcode.android.registerComponentActivity
import com.obmetia.pickupcode.android.resetAppState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateBottomSheetTest {
    /**
     * Order 0 makes this the outer rule, so ComponentActivity is registered before anything
     * launches it.
     */
    @get:Rule(order = 0)
    val activity = registerComponentActivity()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @After
    fun tearDown() = resetAppState()

    @Test
    fun theAppShowsTheSheetForTheServersNewerVersion() {
        StubServer.ensureStarted()
        ActivityScenario.launch(MainActivity::class.java).use {
            // The version text only appears after the app's check reaches the stub server, so the
            // test polls for up to 5 s.
            compose.waitUntil(5_000) { compose.onAllNodesWithText("发现新版本 2.0.0").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun aForcedUpdateShowsTitleAndNotesAndCannotBeSwipedAway() {
        var dismissed = 0
        // The notes hold a blank line and padded lines; the sheet must show each non-blank line
        // trimmed and bulleted and drop the blank one.
        val info = AppVersionCheckResponse(true, "2.0.0", "http://127.0.0.1/a.apk", true, "重要更新", "修复问题\n\n 提升速度 ")
        ActivityScenario.launch(ComponentActivity::class.java).use { scenario ->
            scenario.onActivity {
                // The first callback counts dismiss requests; the others do nothing.
                it.setContent { UpdateBottomSheet(true, VersionCheckState(updateInfo = info), { dismissed++ }, {}, {}, {}, {}) }
            }
            compose.onNodeWithText("• 修复问题").assertExists()
            compose.onNodeWithText("• 提升速度").assertExists()
            // A swipe far past the bottom would move an ordinary sheet away. For a forced update
            // the title must remain and the dismiss callback must never fire.
            compose.onNodeWithText("重要更新").performTouchInput { swipeDown(endY = bottom + 2000f) }
            compose.waitForIdle()
            compose.onNodeWithText("重要更新").assertExists()
            assertEquals(0, dismissed)
        }
    }
}
