/*
 * Refreshes every widget style by sending ACTION_REFRESH as an explicit broadcast to each of five
 * provider classes. Each provider's onReceive then looks up and redraws only the widget instances
 * registered under its own class. It can be called from anywhere that has a Context.
 */
package com.obmetia.pickupcode.android.widget

import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * 取件提醒Widget更新助手
 */
object PickupReminderWidgetUpdateHelper {

    private const val TAG = "WidgetUpdateHelper"

    /**
     * 手动触发所有Widget更新
     */
    fun updateAllWidgets(context: Context) {
        Log.d(TAG, "手动触发Widget更新")
        sendRefreshBroadcast(context, PickupReminderWidgetProvider::class.java)
        sendRefreshBroadcast(context, PickupReminderWidgetWhiteProvider::class.java)
        sendRefreshBroadcast(context, PickupReminderWidgetClassicProvider::class.java)
        sendRefreshBroadcast(context, PickupReminderWidgetDiffuseProvider::class.java)
        sendRefreshBroadcast(context, PickupReminderWidgetDarkProvider::class.java)
    }
    
    /**
     * 通过发送广播刷新指定Provider的Widget
     */
    private fun sendRefreshBroadcast(
        context: Context,
        providerClass: Class<out PickupReminderWidgetProvider>
    ) {
        // The intent is explicit because it names the provider class, so only that receiver gets
        // the refresh action.
        val intent = Intent(context, providerClass).apply {
            action = PickupReminderWidgetProvider.ACTION_REFRESH
        }
        context.sendBroadcast(intent)
        Log.d(TAG, "已广播刷新请求: ${providerClass.simpleName}")
    }
}
