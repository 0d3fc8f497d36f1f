package com.obmetia.pickupcode.android.presentation.ui.screen


/**
 * Click handler for one filter option; passes that option's own string to onOptionSelected.
 */
internal class FilterOptionClick(
    private val onOptionSelected: (String) -> Unit,
    private val option: String,
) : () -> Unit {
    /**
     * Each instance keeps its own option, so every chip reports its own value.
     */
    override fun invoke() {
        onOptionSelected(this.option)
    }
}
