/*
 * Drives MainActivity under Robolectric through three flows: the SMS permission request and the
 * list that fills once it is granted, the system-settings guide that stays until confirmed, and
 * the identity-code and scan buttons, which follow the stored settings and either open the target
 * app or show a toast when it is missing. Every test starts from the settings that setUp writes
 * through awaitOnMainLooper. tearDown calls resetAppState, so the next test's application gets a
 * fresh database and no logged-in user. The helpers shown and waitShown read the Compose semantics
 * tree instead of asserting, so a test can wait for text to appear or to disappear.
 */
package com.obmetia.pickupcode.android

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obmetia.pickupcode.android.data.local.SettingsRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** SMS permission, the manufacturer guide and the identity-code / scan entries, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class PermissionsAndEntriesTest {
    /**
     * The empty rule launches nothing itself; each test launches MainActivity through
     * ActivityScenario, and the rule only reaches the Compose content inside it.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Writes through this repository reach the running activity, which the last test relies on
     * when it changes the display modes mid-run and waits for the screen to follow.
     */
    private val settings = SettingsRepository(app)

    /**
     * The settings calls run off the main thread while the main looper keeps turning, since app
     * code may switch to Dispatchers.Main. The show-all value for both modes puts every
     * identity-code and scan button on screen before the third test narrows them.
     */
    @Before
    fun setUp() = awaitOnMainLooper {
        settings.setHasRealSmsData(true)
        settings.setQrCodeDisplayMode("全部展示")
        settings.setScanMode("全部展示")
    }

    @After
    fun tearDown() = resetAppState()

    /**
     * True when at least one node carries exactly this text. fetchSemanticsNodes returns an empty
     * list instead of failing, so absence can be tested too.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Waits up to 10 s for the text to be present, or absent when expected is false; waitUntil
     * throws on timeout.
     */
    private fun waitShown(text: String, expected: Boolean = true) = compose.waitUntil(10_000) { shown(text) == expected }

    @Test
    fun smsPermissionDeniedThenGrantedAndTheListTakesSmsCodes() {
        // Started before launch so the app's network calls find a server on the pickupcode.baseUrl
        // port.
        StubServer.ensureStarted()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity {
                // Robolectric records the permission request instead of showing a dialog, so
                // RECEIVE_SMS stays denied and the hint for enabling it appears next.
                assertTrue(Manifest.permission.RECEIVE_SMS in shadowOf(it).lastRequestedPermission.requestedPermissions)
            }
            waitShown("开启短信权限后，收到的取件码会显示在这里")
            // Granting in the shadow does not notify the activity. The test relies on the screen
            // reading the permission again when it is driven back through STARTED to RESUMED,
            // after which the empty-list text replaces the hint.
            shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS)
            scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
            waitShown("暂无待取包裹")
            // The broadcast carries a courier SMS, and its code 6-3-2041 must then show in the
            // list.
            app.sendBroadcast(SmsPdu.smsReceivedIntent("10690000", "【菜鸟驿站】请凭取件码 6-3-2041 到东门菜鸟驿站取件。"))
            waitShown("6-3-2041")
        }
    }

    @Test
    fun theManufacturerGuideShowsUntilConfirmed() {
        ActivityScenario.launch(MainActivity::class.java).use {
            waitShown("系统权限引导")
            compose.onNodeWithText("前往设置").performClick()
            // nextStartedActivity removes one intent per call and returns null when none are left,
            // so generateSequence drains them all; any() accepts the settings intent wherever it
            // sits among them.
            val started = generateSequence { shadowOf(app).nextStartedActivity }.toList()
            assertTrue(started.any { it.action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS })
            // Several nodes carry this text, so the first one is taken explicitly.
            compose.onAllNodesWithText("查看指引").onFirst().performClick()
            waitShown("完成")
            compose.onNodeWithText("完成").performClick()
            // Confirming after the steps must close the guide.
            compose.onNodeWithText("确定").performClick()
            waitShown("系统权限引导", expected = false)
        }
        // A second launch in the same test checks that the confirmation persisted: the zero-count
        // pending tab renders and the guide does not.
        ActivityScenario.launch(MainActivity::class.java).use {
            waitShown("待取 (0)")
            assertTrue(!shown("系统权限引导"))
        }
    }

    @Test
    fun identityCodeAndScanButtonsFollowTheSettingsAndOpenTheirApps() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // A scan button that only shows under the show-all mode proves the settings from setUp
            // reached the screen.
            waitShown("拼多多扫一扫")
            // With no Taobao package installed, the click only toasts.
            compose.onNodeWithText("淘宝身份码").performScrollTo().performClick()
            assertEquals("请先安装淘宝应用", ShadowToast.getTextOfLatestToast())
            // An installed package with this name is enough for the identity-code entry, which
            // then starts an intent with the taobao scheme.
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = "com.taobao.taobao"
                applicationInfo = ApplicationInfo().apply { packageName = "com.taobao.taobao" }
            })
            compose.onNodeWithText("淘宝身份码").performScrollTo().performClick()
            assertEquals("taobao", shadowOf(app).nextStartedActivity.data?.scheme)

            // Installing the package does not satisfy the scan entry, which still toasts until
            // something resolves its scan URI.
            compose.onNodeWithText("淘宝扫一扫").performScrollTo().performClick()
            assertEquals("请先安装淘宝应用", ShadowToast.getTextOfLatestToast())
            val scan = Intent(Intent.ACTION_VIEW, Uri.parse("taobao://tb.cn/n/scancode"))
            // Registering a resolver for exactly this VIEW intent makes it resolvable, and the
            // click must then start an intent with the same URI.
            shadowOf(app.packageManager).addResolveInfoForIntent(scan, ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = "com.taobao.taobao"; name = "ScanActivity" }
            })
            compose.onNodeWithText("淘宝扫一扫").performScrollTo().performClick()
            assertEquals(scan.data, shadowOf(app).nextStartedActivity.data)

            // After the modes change, the Taobao identity code must disappear while the Cainiao
            // one stays, and scan buttons such as WeChat's must vanish.
            awaitOnMainLooper {
                settings.setQrCodeDisplayMode("菜鸟身份码")
                settings.setScanMode("不展示")
            }
            waitShown("淘宝身份码", expected = false)
            assertTrue(shown("菜鸟身份码") && !shown("微信扫一扫"))
        }
    }
}
