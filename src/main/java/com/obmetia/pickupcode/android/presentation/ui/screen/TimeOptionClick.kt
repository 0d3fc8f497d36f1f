package com.obmetia.pickupcode.android.presentation.ui.screen

import kotlin.Unit
import kotlin.jvm.functions.Function0

/**
 * Click handler for one time option; passes that option's own string to onTimeFilterSelected.
 */
internal class TimeOptionClick(
    private val onTimeFilterSelected: (String) -> Unit,
    private val timeOption: String,
) : Function0<Unit> {
    override fun invoke() {
        onTimeFilterSelected(this.timeOption)
    }
}
