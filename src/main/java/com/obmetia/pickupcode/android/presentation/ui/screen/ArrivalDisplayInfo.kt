/*
 * Bundles prefix text, optional suffix text, two display flags and a day count.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

internal data class ArrivalDisplayInfo(
    val prefixText: String,
    val suffixText: String?,
    val showFreshIndicator: Boolean,
    val showLateReminder: Boolean,
    val daysSinceArrival: Int
)
