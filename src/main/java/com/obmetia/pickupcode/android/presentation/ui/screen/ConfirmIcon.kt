/*
 * Draws the add-mode confirm check icon at 20 dp. ParseIconContent builds a ConfirmIcon and
 * invokes it at once, and because invoke reads parsedCode.value during composition, the tint is
 * recomputed whenever that state changes.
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

private class ConfirmIcon(
    private val parsedCode: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The tint is 0xFF007AFF for any non-blank text, while an empty or whitespace-only code
        // gets 0xFFB0B0B0.
        Icon(
            imageVector = Icons.Default.Check,
            contentDescription = "确认",
            modifier = Modifier.size(20.dp),
            tint = if (parsedCode.value.isNotBlank()) Color(0xFF007AFF) else Color(0xFFB0B0B0)
        )
    }
}

/**
 * Header icon of the add mode's confirm button.
 */
@Composable
internal fun ParseIconContent(parsedCode: MutableState<String>) = ConfirmIcon(parsedCode)()
