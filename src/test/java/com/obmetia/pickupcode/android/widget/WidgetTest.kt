/*
 * Places each of the seven widget providers through the shadow AppWidgetManager, which creates the
 * widget, runs the provider's update and inflates the resulting views. The tests then read the
 * shown code, the address row, the Pro overlay and the tap intent from those views, and read the
 * launcher badge from sent broadcasts. JvmWeekdayPattern is installed for the whole class through
 * @Config, so date formatting in widget updates runs on the JVM. Codes are inserted straight into
 * Room. A widget picks them up when it is created or after
 * AllWidgetUpdateHelperOptimized.updateAllWidgets, which finishes asynchronously.
 */
package com.obmetia.pickupcode.android.widget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.text.format.DateFormat
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.obmetia.pickupcode.android.MainActivity
import com.obmetia.pickupcode.android.R
import com.obmetia.pickupcode.android.data.local.DatabaseSingleton
import com.obmetia.pickupcode.android.data.local.SettingsRepository
import com.obmetia.pickupcode.android.domain.model.PickupCode
import com.obmetia.pickupcode.android.resetAppState
import com.obmetia.pickupcode.android.util.BadgeManager
import com.obmetia.pickupcode.android.util.WeChatHelper
import com.obmetia.pickupcode.android.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Locale

/** The seven home-screen widgets, placed as a launcher places them, and the launcher badge. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WidgetTest.JvmWeekdayPattern::class])
class WidgetTest {
    /**
     * ICU's best weekday pattern uses the stand-alone letter 'c', which Android's SimpleDateFormat
     * knows and the JVM's does not; the test JVM gets the skeleton back unchanged instead.
     */
    @Implements(DateFormat::class)
    class JvmWeekdayPattern {
        companion object {
            @JvmStatic
            @Implementation
            fun getBestDateTimePattern(locale: Locale, skeleton: String): String = skeleton
        }
    }

    /**
     * Shared by every test; the database is the same singleton the widgets read from.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val db = DatabaseSingleton.getDatabase(app)
    /**
     * The shadow AppWidgetManager plays the launcher: createWidget places a widget and getViewFor
     * returns its current rendered view.
     */
    private val launcher = shadowOf(AppWidgetManager.getInstance(app))

    // 每个小组件：布局与显示第一条取件码的视图
    private val widgets = listOf(
        Triple(PickupReminderWidgetProvider::class.java, R.layout.widget_pickup_reminder_fixed, R.id.widget_code_1),
        Triple(PickupReminderWidgetWhiteProvider::class.java, R.layout.widget_pickup_reminder_white, R.id.widget_code_1),
        Triple(PickupReminderWidgetClassicProvider::class.java, R.layout.widget_pickup_reminder_card_4x2, R.id.widget_code_1),
        Triple(PickupReminderWidgetDiffuseProvider::class.java, R.layout.widget_pickup_reminder_diffuse, R.id.widget_code_1),
        Triple(PickupReminderWidgetDarkProvider::class.java, R.layout.widget_pickup_reminder_dark, R.id.widget_code_1),
        Triple(PickupReminderSimpleWidgetProvider::class.java, R.layout.widget_pickup_reminder_simple_4x1, R.id.widget_simple_code_1),
        Triple(SimpleTestWidgetProvider::class.java, R.layout.widget_pickup_reminder_simple_test, R.id.pickup_code_line1),
    )

    @After
    fun tearDown() {
        // Turns back on the address setting that one test switches off, before resetAppState runs.
        runBlocking { SettingsRepository(app).setWidgetShowAddress(true) }
        resetAppState()
    }

    /**
     * All codes go into the database in a single insert call.
     */
    private fun add(vararg codes: PickupCode) = runBlocking { db.pickupCodeDao().insertPickupCodes(codes.toList()) }

    /**
     * Pairs each placed widget's id with the view id that shows its first code, in the same order
     * as widgets.
     */
    private fun placeAll() = widgets.map { (provider, layout, codeView) -> launcher.createWidget(provider, layout) to codeView }

    /**
     * The !! fails the test if the layout lacks the view.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    private fun View.visible(id: Int) = findViewById<View>(id)!!.visibility == View.VISIBLE

    @Test
    fun eachPlacedWidgetShowsThePendingCodesAndATapOpensTheApp() {
        // The code is inserted before placing, so each widget's first update already shows it.
        add(PickupCode(code = "6-3-2041", courier = "中通", location = "幸福小区东门"))
        val placed = placeAll()
        for ((id, codeView) in placed) {
            // endsWith accepts any text a layout puts before the code.
            assertTrue(launcher.getViewFor(id).text(codeView).endsWith("6-3-2041"))
        }
        // The first entry is PickupReminderWidgetProvider with the fixed layout, the one that
        // shows an address row.
        val fixed = launcher.getViewFor(placed.first().first)
        assertEquals("幸福小区东门", fixed.text(R.id.widget_code_address_1))
        assertTrue(fixed.visible(R.id.widget_code_address_row_1))

        // Clicking the container fires its pending intent, which must start MainActivity.
        fixed.findViewById<View>(R.id.widget_container)!!.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun addressRowsFollowTheSettingAndTheProOverlayHidesOnlyForPro() {
        add(PickupCode(code = "6-3-2041", courier = "中通", location = "幸福小区东门"))
        // The setting is off before the widgets are created, so their first render already hides
        // the address rows.
        runBlocking { SettingsRepository(app).setWidgetShowAddress(false) }
        val fixedId = launcher.createWidget(PickupReminderWidgetProvider::class.java, R.layout.widget_pickup_reminder_fixed)
        val fixed = launcher.getViewFor(fixedId)
        assertFalse(fixed.visible(R.id.widget_code_address_row_1))
        val test = launcher.getViewFor(launcher.createWidget(SimpleTestWidgetProvider::class.java, R.layout.widget_pickup_reminder_simple_test))
        assertFalse(test.visible(R.id.pickup_address_line1))

        // 非 Pro 用户：组合小组件有 Pro 蒙层，经典样式没有
        waitFor { WeChatHelper.currentUser.value != null }
        // Only after the user exists is the non-Pro overlay on the fixed widget checked.
        assertTrue(fixed.visible(R.id.widget_pro_overlay))
        val classic = launcher.getViewFor(launcher.createWidget(PickupReminderWidgetClassicProvider::class.java, R.layout.widget_pickup_reminder_card_4x2))
        assertFalse(classic.visible(R.id.widget_pro_overlay))
        // 订阅后刷新：蒙层消失
        runBlocking { db.userDao().updateSubscriptionStatus(WeChatHelper.currentUser.value!!.id, true, 1) }
        // Waits until WeChatHelper's user shows the subscription, so the refresh below runs after
        // the change is visible there.
        waitFor { WeChatHelper.currentUser.value?.isSubscribed == true }
        // The overlay does not clear by itself; the test triggers a refresh and then waits for it.
        AllWidgetUpdateHelperOptimized.updateAllWidgets(app)
        waitFor { !launcher.getViewFor(fixedId).visible(R.id.widget_pro_overlay) }
    }

    @Test
    fun aCodeAddedReachesEveryWidgetThroughTheAppsRefresh() {
        val placed = placeAll()
        // Inserted after placing, so only the app's refresh can bring the code to the widgets.
        add(PickupCode(code = "12-1-3001", courier = "兔喜"))
        AllWidgetUpdateHelperOptimized.updateAllWidgets(app)
        for ((id, codeView) in placed) {
            waitFor { launcher.getViewFor(id).text(codeView).endsWith("12-1-3001") }
        }
    }

    @Test
    fun theBadgeCarriesThePendingCount() {
        // Gathers every badge broadcast sent so far, in order, so last() is the most recent count.
        fun badges() = shadowOf(app).broadcastIntents
            .filter { it.action == "android.intent.action.BADGE_COUNT_UPDATE" }
            .map { it.getIntExtra("badge_count", -1) }
        BadgeManager.setBadgeCount(app, 7)
        assertEquals(7, badges().last())

        // 应用的角标更新器随数据库变化更新：只计未取的
        add(PickupCode(code = "1-1", courier = "中通"), PickupCode(code = "1-2", courier = "中通", isCompleted = true))
        // Two codes were inserted, but the completed one is not counted, so the badge must settle
        // at 1.
        waitFor { badges().last() == 1 }
    }
}
