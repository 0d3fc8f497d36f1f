/*
 * Draws one selectable chip in a lazy list of signature options, looked up by index in items.
 * Clicks go through a MutableInteractionSource with no indication, so no ripple shows, and the
 * click handler is remembered per callback and option, so recomposition reuses it. The chip whose
 * option equals selectedSignature is filled black and the others are transparent, all inside the
 * same rounded black border.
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

internal class SignatureItemContent(
    private val items: List<String>,
    private val onSignatureSelected: (String) -> Unit,
    private val selectedSignature: String
) {
    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
        // index must be within the bounds of items, or the lookup throws.
        val option = items[index]
        val interactionSource = remember { MutableInteractionSource() }
        val onSelectedClick = remember(onSignatureSelected, option) { FilterOptionClick(onSignatureSelected, option) }
        val clickableModifier =
            Modifier.clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onSelectedClick,
            )
        Surface(
            modifier =
                clickableModifier
                    .border(1.dp, Color.Black, RoundedCornerShape(16.dp)),
            shape = RoundedCornerShape(16.dp),
            color =
                if (selectedSignature == option) {
                    Color.Black
                } else {
                    Color.Transparent
                },
        ) {
            FilterOptionLabel(selectedSignature, option)()
        }
    }
}
