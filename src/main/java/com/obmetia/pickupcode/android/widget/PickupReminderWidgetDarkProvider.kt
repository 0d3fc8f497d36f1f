/*
 * Subclasses PickupReminderWidgetProvider and overrides only the layout resource.
 */
package com.obmetia.pickupcode.android.widget

import com.obmetia.pickupcode.android.R

/**
 * 深色风格取件码提醒小组件
 */
class PickupReminderWidgetDarkProvider : PickupReminderWidgetProvider() {
    override val layoutResId: Int = R.layout.widget_pickup_reminder_dark
}
