/*
 * Draws a 20 dp close icon in a fixed 0xFF007AFF tint. Its accessibility label reads "关闭" (close)
 * in view mode and "取消" (cancel) otherwise, and isViewMode is fixed for each instance.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private class AddPickupCodeCloseIcon(
    private val isViewMode: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = if (isViewMode) "关闭" else "取消",
            modifier = Modifier.size(20.dp),
            tint = Color(0xFF007AFF)
        )
    }
}
