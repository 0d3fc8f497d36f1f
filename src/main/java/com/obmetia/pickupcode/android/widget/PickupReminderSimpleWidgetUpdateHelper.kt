/*
 * Asks every simple 4x1 widget to refresh by sending ACTION_REFRESH in an explicit broadcast to
 * its provider. The provider's onReceive then redraws each placed instance after this call
 * returns.
 */
package com.obmetia.pickupcode.android.widget

import android.content.Context
import android.content.Intent
import android.util.Log

object PickupReminderSimpleWidgetUpdateHelper {
    private const val TAG = "PickupReminderSimpleWidgetUpdateHelper"

    fun updateAllWidgets(context: Context) {
        Log.d(TAG, "Triggering simple widget refresh")
        val intent = Intent(context, PickupReminderSimpleWidgetProvider::class.java).apply {
            action = PickupReminderSimpleWidgetProvider.ACTION_REFRESH
        }
        context.sendBroadcast(intent)
    }
}
