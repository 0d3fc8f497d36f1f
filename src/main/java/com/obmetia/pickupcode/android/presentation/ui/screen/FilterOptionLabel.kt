package com.obmetia.pickupcode.android.presentation.ui.screen

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Label for a time option, drawn white when it matches the selected filter and black otherwise, so
 * it stays readable on the black selected fill.
 */
internal class TimeOptionLabel(
    private val selectedTimeFilter: String,
    private val timeOption: String,
) {
    @Composable
    operator fun invoke() {
        Text(
            text = this.timeOption,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            color = if (this.selectedTimeFilter == this.timeOption) Color.White else Color.Black,
            fontSize = 14.sp,
        )
    }
}
