/*
 * Reuses all base rendering, with the white layout and the membership overlay left enabled.
 */
package com.obmetia.pickupcode.android.widget

import com.obmetia.pickupcode.android.R

class PickupReminderWidgetWhiteProvider : PickupReminderWidgetProvider() {

    override val layoutResId: Int = R.layout.widget_pickup_reminder_white
    override val supportsProOverlay: Boolean = true
}
