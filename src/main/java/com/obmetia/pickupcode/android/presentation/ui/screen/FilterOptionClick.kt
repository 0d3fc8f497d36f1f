package com.obmetia.pickupcode.android.presentation.ui.screen


/**
 * Click handler for one time option; passes that option's own string to onTimeFilterSelected.
 */
internal class TimeOptionClick(
    private val onTimeFilterSelected: (String) -> Unit,
    private val timeOption: String,
) : () -> Unit {
    override fun invoke() {
        onTimeFilterSelected(this.timeOption)
    }
}
