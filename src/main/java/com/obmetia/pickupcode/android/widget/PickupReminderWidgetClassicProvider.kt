/*
 * Uses PickupReminderWidgetProvider with the card 4x2 layout and turns off its code-icon and
 * PRO-overlay flags.
 */
package com.obmetia.pickupcode.android.widget

import com.obmetia.pickupcode.android.R

/**
 * 经典风格取件码提醒小组件
 * 卡片背景，不显示取件码图标，不支持 PRO 遮罩
 */
class PickupReminderWidgetClassicProvider : PickupReminderWidgetProvider() {

    override val layoutResId: Int = R.layout.widget_pickup_reminder_card_4x2

    override val showCodeIcons: Boolean = false
    override val supportsProOverlay: Boolean = false
}
