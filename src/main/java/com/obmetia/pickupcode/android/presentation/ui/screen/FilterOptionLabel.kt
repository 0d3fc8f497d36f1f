package com.obmetia.pickupcode.android.presentation.ui.screen

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Label for a filter option, drawn white when it matches the selected filter and black otherwise, so
 * it stays readable on the black selected fill.
 */
internal class FilterOptionLabel(
    private val selectedOption: String,
    private val option: String,
) {
    /**
     * Invoked as a composable label slot, e.g. for a filter chip.
     */
    @Composable
    operator fun invoke() {
        // Selection is exact string equality, so an option differing only in case or spacing is
        // drawn unselected.
        Text(
            text = this.option,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            color = if (this.selectedOption == this.option) Color.White else Color.Black,
            fontSize = 14.sp,
        )
    }
}
