/*
 * Renders the home-screen widget from the pending pickup codes. onUpdate reads the pending list
 * and the address-display setting, then fills the count and either up to three code lines or an
 * empty hint into a RemoteViews. It also attaches a tap that opens MainActivity and pushes the
 * views to each widget id. onReceive answers the custom ACTION_REFRESH broadcast by looking up
 * every instance of this provider and running the same onUpdate path, so app-triggered refreshes
 * and system updates share one rendering route. Nothing is kept between calls; each pass rereads
 * data and settings.
 */
package com.obmetia.pickupcode.android.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import com.obmetia.pickupcode.android.MainActivity
import com.obmetia.pickupcode.android.R
import com.obmetia.pickupcode.android.data.local.PickupCodeDataManager
import com.obmetia.pickupcode.android.data.local.SettingsRepository
import com.obmetia.pickupcode.android.domain.model.PickupCode
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * 简单的TestWidget提供者，显示最多三条待取件码
 */
class SimpleTestWidgetProvider : AppWidgetProvider() {
    
    companion object {
        private const val TAG = "SimpleTestWidget"
        /**
         * Custom broadcast action; SimpleTestWidgetUpdateHelper sends it with an explicit
         * component so that onReceive can redraw all instances.
         */
        const val ACTION_REFRESH = "com.obmetia.pickupcode.android.REFRESH_SIMPLE_TEST_WIDGET"
    }
    
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d(TAG, "onUpdate called for ${appWidgetIds.size} widgets")
        
        for (appWidgetId in appWidgetIds) {
            // Each widget id has its own try block, so an exception for one id is logged and the
            // loop still updates the remaining ids.
            try {
                Log.d(TAG, "Updating widget $appWidgetId")
                val views = RemoteViews(context.packageName, R.layout.widget_pickup_reminder_simple_test)
                
                // 获取待取件数据
                val pendingCodes = PickupCodeDataManager.getPendingPickupCodes(context)
                val pendingCount = pendingCodes.size

                // Read inside the loop, so the data and the setting are fetched again for every
                // widget id; this is a blocking call (see shouldShowAddress).
                val showAddress = shouldShowAddress(context)

                // 更新标题与计数
                views.setTextViewText(R.id.widget_count_number, pendingCount.toString())
                // The title is blanked, so the header shows only the count number and the fixed 待取
                // label.
                views.setTextViewText(R.id.widget_title, "")
                views.setTextViewText(R.id.widget_count, "待取")

                if (pendingCodes.isEmpty()) {
                    showEmptyState(views)
                } else {
                    showPickupCodes(views, pendingCodes, showAddress)
                }
                
                val openAppIntent = Intent(context, MainActivity::class.java)
                // Request code 0 with FLAG_UPDATE_CURRENT means all widget ids share one
                // PendingIntent; Android 12 and later require an explicit mutability flag such as
                // FLAG_IMMUTABLE.
                val openAppPendingIntent = PendingIntent.getActivity(
                    context,
                    0,
                    openAppIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.widget_container, openAppPendingIntent)
                
                appWidgetManager.updateAppWidget(appWidgetId, views)
                Log.d(TAG, "Widget $appWidgetId updated successfully")
                
            } catch (e: Exception) {
                Log.e(TAG, "Failed to update widget $appWidgetId", e)
            }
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

    override fun onReceive(context: Context?, intent: Intent?) {
        // super dispatches the standard widget broadcasts, including APPWIDGET_UPDATE to onUpdate,
        // so only the custom refresh action is handled here.
        super.onReceive(context, intent)
        Log.d(TAG, "onReceive called with action: ${intent?.action}")
        
        if (context != null && intent?.action == ACTION_REFRESH) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val widgetComponent = ComponentName(context, SimpleTestWidgetProvider::class.java)
            // Gives an empty array when no instance is placed, and onUpdate then loops zero times.
            val widgetIds = appWidgetManager.getAppWidgetIds(widgetComponent)
            Log.d(TAG, "Refreshing ${widgetIds.size} widgets")
            onUpdate(context, appWidgetManager, widgetIds)
        }
    }
    
    private fun showEmptyState(views: RemoteViews) {
        views.setViewVisibility(R.id.pickup_list_container, View.GONE)
        views.setViewVisibility(R.id.empty_hint, View.VISIBLE)
    }

    private fun showPickupCodes(views: RemoteViews, pendingPickups: List<PickupCode>, showAddress: Boolean) {
        views.setViewVisibility(R.id.empty_hint, View.GONE)
        views.setViewVisibility(R.id.pickup_list_container, View.VISIBLE)

        // Caps the display at three slots; for example, 5 pending codes give a limit of 3 and 2
        // codes give 2.
        val limit = minOf(pendingPickups.size, 3)
        val codeIds = arrayOf(R.id.pickup_code_line1, R.id.pickup_code_line2, R.id.pickup_code_line3)
        val addressIds = arrayOf(R.id.pickup_address_line1, R.id.pickup_address_line2, R.id.pickup_address_line3)

        // All three slots are written on each pass; slots at or past the limit get empty text and
        // a hidden address, so with 2 codes the third slot shows nothing.
        for (index in 0 until 3) {
            if (index < limit) {
                val pickup = pendingPickups[index]
                // signature takes precedence over courier; a code "A12" with a null signature
                // shows as 【courier】A12.
                val displayName = pickup.signature ?: pickup.courier
                val codeLine = "【${displayName}】${pickup.code}"
                views.setTextViewText(codeIds[index], codeLine)

                // The address row appears only when the setting is on and location has
                // non-whitespace text; otherwise it is emptied and set to GONE so it takes no
                // space.
                if (showAddress && pickup.location.isNotBlank()) {
                    views.setTextViewText(addressIds[index], pickup.location)
                    views.setViewVisibility(addressIds[index], View.VISIBLE)
                } else {
                    views.setTextViewText(addressIds[index], "")
                    views.setViewVisibility(addressIds[index], View.GONE)
                }
            } else {
                views.setTextViewText(codeIds[index], "")
                views.setTextViewText(addressIds[index], "")
                views.setViewVisibility(addressIds[index], View.GONE)
            }
        }
    }
    
    private fun shouldShowAddress(context: Context): Boolean {
        // runBlocking waits on the calling thread for the first value the setting flow emits,
        // which for a broadcast receiver is the main thread; any exception falls back to showing
        // addresses.
        return try {
            runBlocking {
                val settingsRepository = SettingsRepository(context)
                settingsRepository.widgetShowAddress.first()
            }
        } catch (e: Exception) {
            Log.e(TAG, "读取Widget地址显示设置失败", e)
            true
        }
    }
}
