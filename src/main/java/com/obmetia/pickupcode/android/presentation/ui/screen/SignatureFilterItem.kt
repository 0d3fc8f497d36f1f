/*
 * Draws one signature filter chip in a lazy list: the item at index in items becomes a rounded,
 * bordered Surface, filled black when it equals selectedSignature and transparent otherwise. A tap
 * passes that string to onSignatureSelected through FilterOptionClick, and FilterOptionLabel picks
 * the matching text colour.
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

internal class SignatureFilterItem(
    private val items: List<String>,
    private val onSignatureSelected: (String) -> Unit,
    private val selectedSignature: String,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // An index outside items throws.
        val signature = this.items[index]
        itemScope.run {
            // Remembered so the clickable keeps one interaction source across recompositions, and
            // with indication set to null a tap shows no ripple.
            val interactionSource = remember { MutableInteractionSource() }
            // Keyed on both the callback and the signature, so FilterOptionClick is rebuilt only
            // when either one changes, for example when this index now holds a different string.
            val onClick =
                remember(onSignatureSelected, signature) {
                    FilterOptionClick(onSignatureSelected, signature)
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
                color = if (this@SignatureFilterItem.selectedSignature == signature) Color.Black else Color.Transparent,
            ) {
                // The trailing () calls the label's invoke, which is what draws the text.
                FilterOptionLabel(this@SignatureFilterItem.selectedSignature, signature)()
            }
        }
    }
}
