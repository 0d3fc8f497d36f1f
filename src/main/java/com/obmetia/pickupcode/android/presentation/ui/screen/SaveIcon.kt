/*
 * Draws the edit-mode save check icon at 20 dp, labelled "保存" (save). SaveIconContent builds a
 * SaveIcon and invokes it at once, and because invoke reads parsedCode.value during composition,
 * the tint tracks that state.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private class SaveIcon(
    private val parsedCode: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Uses the same tint rule as the add-mode confirm icon: 0xFF007AFF for non-blank text and
        // 0xFFB0B0B0 for empty or whitespace-only text.
        Icon(
            imageVector = Icons.Default.Check,
            contentDescription = "保存",
            modifier = Modifier.size(20.dp),
            tint = if (parsedCode.value.isNotBlank()) Color(0xFF007AFF) else Color(0xFFB0B0B0)
        )
    }
}

/**
 * Header icon of the edit mode's save button.
 */
@Composable
internal fun SaveIconContent(parsedCode: MutableState<String>) = SaveIcon(parsedCode)()
