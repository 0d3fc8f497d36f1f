/*
 * Renders a home-screen widget that lists pending pickup codes, with a header showing the weekday,
 * the pending count and a weather emoji. The system update callback and the custom refresh
 * broadcast both end in updateAppWidget. That method loads the pending codes and the membership
 * flag, builds views through createRemoteViews and pushes them. If that fails, it pushes an
 * empty-state view carrying an error message instead. Rows are four fixed slots described by
 * parallel view-id arrays, and the open properties let subclasses swap the layout, the row icon
 * and the overlay handling.
 */
package com.obmetia.pickupcode.android.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.text.format.DateFormat
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import com.obmetia.pickupcode.android.MainActivity
import com.obmetia.pickupcode.android.R
import com.obmetia.pickupcode.android.data.local.PickupCodeDataManager
import com.obmetia.pickupcode.android.data.local.SettingsRepository
import com.obmetia.pickupcode.android.domain.model.PickupCode
import com.obmetia.pickupcode.android.util.WeChatHelper
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first

/**
 * 组合桌面小部件
 * 右侧堆叠展示多条取件码
 */
open class PickupReminderWidgetProvider : AppWidgetProvider() {

    companion object {
        private const val TAG = "PickupReminderWidget"
        /**
         * Action matched in onReceive. Refresh requests are sent as explicit broadcasts carrying
         * this action.
         */
        const val ACTION_REFRESH = "com.obmetia.pickupcode.android.REFRESH_PICKUP_REMINDER_WIDGET"
        /**
         * The five id arrays are parallel: index i in each names part of the same row slot.
         * updateCodeViews walks CODE_TEXT_VIEW_IDS.indices and indexes the other arrays with it,
         * so all five must have the same length.
         */
        private val CODE_TEXT_VIEW_IDS = intArrayOf(
            R.id.widget_code_1,
            R.id.widget_code_2,
            R.id.widget_code_3,
            R.id.widget_code_4
        )
        private val CODE_ICON_VIEW_IDS = intArrayOf(
            R.id.widget_code_icon_1,
            R.id.widget_code_icon_2,
            R.id.widget_code_icon_3,
            R.id.widget_code_icon_4
        )
        private val CODE_ROW_VIEW_IDS = intArrayOf(
            R.id.widget_code_row_1,
            R.id.widget_code_row_2,
            R.id.widget_code_row_3,
            R.id.widget_code_row_4
        )
        private val CODE_ADDRESS_VIEW_IDS = intArrayOf(
            R.id.widget_code_address_1,
            R.id.widget_code_address_2,
            R.id.widget_code_address_3,
            R.id.widget_code_address_4
        )
        private val CODE_ADDRESS_ROW_VIEW_IDS = intArrayOf(
            R.id.widget_code_address_row_1,
            R.id.widget_code_address_row_2,
            R.id.widget_code_address_row_3,
            R.id.widget_code_address_row_4
        )
    }

    /**
     * Subclasses override this. Every view id that this class sets is applied to the layout chosen
     * here.
     */
    open val layoutResId: Int = R.layout.widget_pickup_reminder_fixed
    open val showCodeIcons: Boolean = true
    open val codeIconResId: Int = R.drawable.tick
    /**
     * When false, widget_pro_overlay is never touched, so a layout can omit it.
     */
    open val supportsProOverlay: Boolean = true

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        Log.d(TAG, "onUpdate called for ${appWidgetIds.size} widgets")
        for (widgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, widgetId)
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // The base call still dispatches the standard widget broadcasts; the refresh action is
        // handled in addition to them.
        super.onReceive(context, intent)
        Log.d(TAG, "onReceive called with action: ${intent?.action}")
        
        if (context != null && intent?.action == ACTION_REFRESH) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            // this.javaClass is the runtime subclass, so each provider refreshes only the widget
            // instances registered under its own class.
            val widgetIds = appWidgetManager.getAppWidgetIds(
                ComponentName(context, this.javaClass)
            )
            Log.d(TAG, "Refreshing ${widgetIds.size} widgets")
            onUpdate(context, appWidgetManager, widgetIds)
        }
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Log.d(TAG, "Widget enabled")
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        Log.d(TAG, "Widget disabled")
    }

    private fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        Log.d(TAG, "开始更新Widget: $appWidgetId")
        
        try {
            // 获取待取件数据
            Log.d(TAG, "开始获取取件码数据")
            val pendingPickups = PickupCodeDataManager.getPendingPickupCodes(context)
            Log.d(TAG, "获取到${pendingPickups.size}个待取件")

            // Computed once per widget on each update, by a synchronous login check.
            val isProMember = resolveProMembership(context)
            val views = createRemoteViews(context, pendingPickups, null, isProMember)
            
            Log.d(TAG, "RemoteViews创建成功")

            appWidgetManager.updateAppWidget(appWidgetId, views)
            Log.d(TAG, "Widget数据更新完成")
            
        } catch (e: Exception) {
            Log.e(TAG, "更新Widget失败", e)
            
            // 显示错误状态
            try {
                // The membership value from the try block is out of scope here, so it is resolved
                // again. The error message goes in as the override text, which forces the empty
                // state.
                val errorViews =
                    createErrorRemoteViews(context, "加载失败", resolveProMembership(context))
                appWidgetManager.updateAppWidget(appWidgetId, errorViews)
                Log.d(TAG, "错误状态显示成功")
            } catch (e2: Exception) {
                Log.e(TAG, "显示错误状态也失败了", e2)
            }
        }
    }

    /**
     * 同步检测微信登录状态，判断是否为 Pro 会员
     */
    private fun resolveProMembership(context: Context): Boolean {
        // A null user, an unsubscribed user or any exception all give false, which leaves the
        // overlay visible.
        return try {
            val user = WeChatHelper.checkLoginStateSynchronously()
            user?.isSubscribed == true
        } catch (e: Exception) {
            Log.e(TAG, "检测Pro会员状态失败", e)
            false
        }
    }

    /**
     * 创建RemoteViews
     */
    private fun createRemoteViews(
        context: Context,
        pendingPickups: List<PickupCode>,
        overrideStatusText: String?,
        isProMember: Boolean
    ): RemoteViews {
        Log.d(TAG, "创建RemoteViews，待取件数量: ${pendingPickups.size}")

        val views = RemoteViews(context.packageName, layoutResId)

        val calendar = Calendar.getInstance()
        val weekDay = getWeekdayLabel(calendar)
        val pendingCount = pendingPickups.size

        views.setTextViewText(R.id.widget_weekday, weekDay)
        views.setTextViewText(R.id.widget_pending_count, pendingCount.toString())
        views.setTextViewText(R.id.widget_weather_icon, getWeatherEmoji(context))

        // Override text, used only by the error path, replaces the computed status.
        val statusText = overrideStatusText ?: formatStatusText(context, pendingPickups)
        val showAddress = shouldShowAddress(context)
        // The empty state is shown when there is a non-blank override or the list is empty.
        // Otherwise the code rows are shown.
        val shouldShowEmptyState = !overrideStatusText.isNullOrBlank() || pendingCount <= 0

        if (shouldShowEmptyState) {
            showEmptyState(views, statusText)
        } else {
            showContentState(views, statusText, pendingPickups, showAddress)
        }

        val launchIntent = Intent(context, MainActivity::class.java)
        // Uses request code 0 and the same intent on every call, so all widgets share one launch
        // PendingIntent. FLAG_IMMUTABLE satisfies the mutability flag that newer Android versions
        // require.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(R.id.widget_container, pendingIntent)
        if (supportsProOverlay) {
            try {
                // Non-members see the overlay, and tapping it opens MainActivity like the
                // container does.
                views.setViewVisibility(R.id.widget_pro_overlay, if (isProMember) View.GONE else View.VISIBLE)
                if (!isProMember) {
                    views.setOnClickPendingIntent(R.id.widget_pro_overlay, pendingIntent)
                }
            } catch (e: Exception) {
                Log.e(TAG, "更新Pro蒙层状态失败", e)
            }
        }

        Log.d(TAG, "设置点击事件完成")

        return views
    }

    /**
     * 创建错误状态RemoteViews
     */
    private fun createErrorRemoteViews(context: Context, errorMessage: String, isProMember: Boolean): RemoteViews {
        Log.d(TAG, "创建错误RemoteViews: $errorMessage")
        return createRemoteViews(
            context,
            emptyList(),
            errorMessage,
            isProMember
        )
    }

    /**
     * 构建状态文字
     */
    private fun formatStatusText(context: Context, pendingPickups: List<PickupCode>): String {
        if (pendingPickups.isEmpty()) {
            return context.getString(R.string.widget_status_empty)
        }

        // Counts items whose dateAdded falls on the current calendar day. For example, two such
        // items select the plural string with count 2.
        val todayCount = pendingPickups.count { isToday(it.dateAdded) }
        return if (todayCount > 0) {
            context.resources.getQuantityString(
                R.plurals.widget_status_new_today,
                todayCount,
                todayCount
            )
        } else {
            // When nothing is from today, the first list item's date is shown as MM-dd. No sorting
            // happens here, so "first" means first in the order the data manager returned.
            val latestPickup = pendingPickups.firstOrNull()
            val latestDate = latestPickup?.dateAdded
            if (latestDate != null) {
                context.getString(R.string.widget_status_recent_arrival, formatDate(latestDate))
            } else {
                context.getString(R.string.widget_status_empty)
            }
        }
    }

    /**
     * Compares the year and the day-of-year in the default time zone. An item from 23:59 yesterday
     * does not count as today.
     */
    private fun isToday(timestamp: Long): Boolean {
        val today = Calendar.getInstance()
        val target = Calendar.getInstance().apply { timeInMillis = timestamp }
        return today.get(Calendar.YEAR) == target.get(Calendar.YEAR) &&
            today.get(Calendar.DAY_OF_YEAR) == target.get(Calendar.DAY_OF_YEAR)
    }

    private fun formatDate(timestamp: Long): String {
        val formatter = SimpleDateFormat("MM-dd", Locale.getDefault())
        return formatter.format(Date(timestamp))
    }

    /**
     * Shows the right-hand panel and hides the centred status, then fills the rows.
     */
    private fun showContentState(
        views: RemoteViews,
        statusText: String,
        pendingPickups: List<PickupCode>,
        showAddress: Boolean
    ) {
        views.setViewVisibility(R.id.widget_right_content, View.VISIBLE)
        views.setViewVisibility(R.id.widget_status_center, View.GONE)
        views.setTextViewText(R.id.widget_status, statusText)
        updateCodeViews(views, pendingPickups, showAddress)
    }

    /**
     * Hides the right-hand panel and the code container, shows the text centred, and blanks and
     * hides every slot's code, icon, row and address.
     */
    private fun showEmptyState(views: RemoteViews, text: String) {
        views.setViewVisibility(R.id.widget_right_content, View.GONE)
        views.setViewVisibility(R.id.widget_status_center, View.VISIBLE)
        views.setTextViewText(R.id.widget_status_center, text)
        views.setViewVisibility(R.id.widget_code_container, View.GONE)
        CODE_TEXT_VIEW_IDS.forEach { viewId ->
            views.setTextViewText(viewId, "")
        }
        CODE_ICON_VIEW_IDS.forEach { iconId ->
            views.setViewVisibility(iconId, View.GONE)
        }
        CODE_ROW_VIEW_IDS.forEach { rowId ->
            views.setViewVisibility(rowId, View.GONE)
        }
        CODE_ADDRESS_VIEW_IDS.forEach { addressId ->
            views.setTextViewText(addressId, "")
            views.setViewVisibility(addressId, View.GONE)
        }
        CODE_ADDRESS_ROW_VIEW_IDS.forEach { rowId ->
            views.setViewVisibility(rowId, View.GONE)
        }
    }

    private fun updateCodeViews(
        views: RemoteViews,
        pendingPickups: List<PickupCode>,
        showAddress: Boolean
    ) {
        views.setViewVisibility(R.id.widget_code_container, View.VISIBLE)
        // Addresses take extra height, so at most three rows show with addresses and four without.
        // For example, five pickups with addresses give displayCount 3, and slot 4 is hidden.
        val maxItems = if (showAddress) {
            minOf(3, CODE_TEXT_VIEW_IDS.size)
        } else {
            CODE_TEXT_VIEW_IDS.size
        }
        val displayCount = minOf(pendingPickups.size, maxItems)
        for (index in CODE_TEXT_VIEW_IDS.indices) {
            if (index < displayCount) {
                val pickup = pendingPickups[index]
                views.setViewVisibility(CODE_ROW_VIEW_IDS[index], View.VISIBLE)
                views.setTextViewText(CODE_TEXT_VIEW_IDS[index], formatPickupLine(pickup))
                views.setViewVisibility(CODE_TEXT_VIEW_IDS[index], View.VISIBLE)
                // The icon resource comes from the subclass-overridable codeIconResId.
                if (showCodeIcons) {
                    views.setViewVisibility(CODE_ICON_VIEW_IDS[index], View.VISIBLE)
                    views.setImageViewResource(CODE_ICON_VIEW_IDS[index], codeIconResId)
                } else {
                    views.setViewVisibility(CODE_ICON_VIEW_IDS[index], View.GONE)
                }
                // A blank location hides the address row even when addresses are enabled.
                if (showAddress && pickup.location.isNotBlank()) {
                    views.setTextViewText(CODE_ADDRESS_VIEW_IDS[index], pickup.location)
                    views.setViewVisibility(CODE_ADDRESS_ROW_VIEW_IDS[index], View.VISIBLE)
                    views.setViewVisibility(CODE_ADDRESS_VIEW_IDS[index], View.VISIBLE)
                } else {
                    views.setTextViewText(CODE_ADDRESS_VIEW_IDS[index], "")
                    views.setViewVisibility(CODE_ADDRESS_VIEW_IDS[index], View.GONE)
                    views.setViewVisibility(CODE_ADDRESS_ROW_VIEW_IDS[index], View.GONE)
                }
            } else {
                views.setViewVisibility(CODE_ROW_VIEW_IDS[index], View.GONE)
                views.setViewVisibility(CODE_TEXT_VIEW_IDS[index], View.GONE)
                views.setTextViewText(CODE_TEXT_VIEW_IDS[index], "")
                views.setViewVisibility(CODE_ICON_VIEW_IDS[index], View.GONE)
                views.setTextViewText(CODE_ADDRESS_VIEW_IDS[index], "")
                views.setViewVisibility(CODE_ADDRESS_VIEW_IDS[index], View.GONE)
                views.setViewVisibility(CODE_ADDRESS_ROW_VIEW_IDS[index], View.GONE)
            }
        }
    }

    private fun shouldShowAddress(context: Context): Boolean {
        return try {
            // runBlocking blocks the calling thread until the setting flow emits its first value.
            runBlocking {
                SettingsRepository(context).widgetShowAddress.first()
            }
        } catch (e: Exception) {
            Log.e(TAG, "读取Widget地址显示设置失败", e)
            // If the setting cannot be read, addresses are shown by default.
            true
        }
    }

    /**
     * 生成简短单行显示的文本
     */
    private fun formatPickupLine(pickup: PickupCode): String {
        // A non-blank signature takes priority over courier. For example, a blank signature with
        // courier "X" gives "【X】" followed by the code. If both are null or blank, only the code
        // is returned.
        val company = pickup.signature?.takeIf { it.isNotBlank() } ?: pickup.courier
        if (company.isNullOrBlank()) {
            return pickup.code
        }
        return "【${company}】${pickup.code}"
    }

    private fun getWeatherEmoji(context: Context): String {
        // Falls back to a sun emoji when the provider returns null.
        return SystemWeatherEmojiProvider.fetch(context) ?: "☀️"
    }

    private fun getWeekdayLabel(calendar: Calendar): String {
        val locale = Locale.getDefault()
        // Gets the locale's best pattern for the skeleton "EEE", which is an abbreviated weekday
        // name.
        val pattern = DateFormat.getBestDateTimePattern(locale, "EEE")
        val formatter = SimpleDateFormat(pattern, locale)
        return formatter.format(calendar.time)
    }
}
