/*
 * Draws a single time filter chip for the fixed option "所有". The chip is filled black with a white
 * label when selectedTimeFilter equals that string, and is transparent with a black label
 * otherwise. A tap sends the same literal to onTimeFilterSelected, so the selection check and the
 * callback only agree while the literal is the same in all three places.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class TimeFilterItem(
    private val onTimeFilterSelected: (String) -> Unit,
    private val selectedTimeFilter: String,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        itemScope.run {
            // Kept across recompositions, and with no indication passed to clickable, taps show no
            // ripple.
            val interactionSource = remember { MutableInteractionSource() }
            // Keyed only on the callback because the option string is constant, so the lambda is
            // rebuilt only when a new onTimeFilterSelected arrives.
            val onClick =
                remember(onTimeFilterSelected) {
                    { onTimeFilterSelected("所有") }
                }
            Surface(
                modifier =
                    Modifier
                        .clickable(
                            interactionSource = interactionSource,
                            indication = null,
                            onClick = onClick,
                        ).border(1.dp, Color.Black, RoundedCornerShape(16.dp)),
                shape = RoundedCornerShape(16.dp),
                color = if (selectedTimeFilter == "所有") Color.Black else Color.Transparent,
            ) {
                FilterOptionLabel(selectedTimeFilter, "所有")()
            }
        }
    }
}
