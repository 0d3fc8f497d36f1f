/*
 * Draws the 4x1 widget from the pending pickup codes returned by PickupCodeDataManager. A refresh
 * arrives either as the system update or as the ACTION_REFRESH broadcast. onReceive turns the
 * broadcast into onUpdate for every placed instance, and updateWidget rebuilds each instance's
 * RemoteViews separately. One of the two show methods then sets the visibility and text of the
 * code container, the empty hint and all three code slots. Because each update replaces the whole
 * view state, both methods must set every slot.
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
import com.obmetia.pickupcode.android.domain.model.PickupCode
import kotlin.math.min

/**
 * 极简取件提醒小组件（4x1）。
 *
 * 展示待取码数量，若有待取码，附带最多 3 条取件码；无待取码时显示空状态提示。
 */
class PickupReminderSimpleWidgetProvider : AppWidgetProvider() {

    companion object {
        private const val TAG = "PickupReminderSimpleWidget"
        const val ACTION_REFRESH = "com.obmetia.pickupcode.android.REFRESH_PICKUP_REMINDER_SIMPLE_WIDGET"

        /**
         * Slot order maps list index to view, so the first pending code goes to
         * widget_simple_code_1, and at most three codes can appear.
         */
        private val CODE_VIEW_IDS = intArrayOf(
            R.id.widget_simple_code_1,
            R.id.widget_simple_code_2,
            R.id.widget_simple_code_3
        )
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d(TAG, "onUpdate called for ${appWidgetIds.size} widgets")
        appWidgetIds.forEach { appWidgetId ->
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // super runs first so the standard widget broadcasts still reach onUpdate and the other
        // callbacks; the custom action is handled after it.
        super.onReceive(context, intent)
        if (context == null || intent == null) return

        if (intent.action == ACTION_REFRESH) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val componentName = ComponentName(context, PickupReminderSimpleWidgetProvider::class.java)
            // Covers every placed instance of this provider; with none placed the array is empty
            // and onUpdate does nothing.
            val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)

            Log.d(TAG, "Refreshing ${appWidgetIds.size} simple widgets")
            onUpdate(context, appWidgetManager, appWidgetIds)
        }
    }

    private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            // Read once per widget id; an exception here or below is logged, and the loop in
            // onUpdate goes on with the next id.
            val pendingPickups = PickupCodeDataManager.getPendingPickupCodes(context)

            val views = RemoteViews(context.packageName, R.layout.widget_pickup_reminder_simple_4x1)
            // Shows the full pending size even when more than three codes exist.
            views.setTextViewText(R.id.widget_simple_pending_count, pendingPickups.size.toString())

            if (pendingPickups.isEmpty()) {
                showEmptyState(views)
            } else {
                showPickupCodes(views, pendingPickups)
            }

            // Request code 0 with FLAG_UPDATE_CURRENT gives every instance one shared
            // PendingIntent that opens MainActivity; FLAG_IMMUTABLE meets the Android 12 rule that
            // a PendingIntent must declare its mutability.
            val pendingIntent = PendingIntent.getActivity(
                context,
                0,
                Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_container, pendingIntent)

            // Replaces the instance's whole view state with these views.
            appWidgetManager.updateAppWidget(appWidgetId, views)
            Log.d(TAG, "Widget $appWidgetId updated")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to update widget $appWidgetId", e)
        }
    }

    private fun showPickupCodes(views: RemoteViews, pendingPickups: List<PickupCode>) {
        views.setViewVisibility(R.id.widget_simple_code_container, View.VISIBLE)
        views.setViewVisibility(R.id.widget_simple_empty_hint, View.GONE)

        // All slots are reset first so that fewer codes than last time leave no stale text: with 2
        // pending, slot 3 stays hidden and empty.
        CODE_VIEW_IDS.forEach { viewId ->
            views.setViewVisibility(viewId, View.GONE)
            views.setTextViewText(viewId, "")
        }

        // Capped at three: with 5 pending, the codes at indices 0 to 2 show, and the other two
        // count only toward the total.
        val visibleCount = min(pendingPickups.size, CODE_VIEW_IDS.size)
        for (index in 0 until visibleCount) {
            val code = pendingPickups[index]
            val viewId = CODE_VIEW_IDS[index]
            views.setViewVisibility(viewId, View.VISIBLE)
            views.setTextViewText(viewId, code.code)
        }
    }

    private fun showEmptyState(views: RemoteViews) {
        views.setViewVisibility(R.id.widget_simple_code_container, View.GONE)
        views.setViewVisibility(R.id.widget_simple_empty_hint, View.VISIBLE)
        // Clears the slots as well, so a later update that shows codes starts from empty views.
        CODE_VIEW_IDS.forEach { viewId ->
            views.setViewVisibility(viewId, View.GONE)
            views.setTextViewText(viewId, "")
        }
    }
}
