/*
 * Wraps a back-arrow icon button as a callable object whose composable invoke renders it and
 * forwards each click to onBackClick.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class ActivityPromotionScreenBackButton(
    val onBackClick: () -> Unit
) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = onBackClick) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = null
            )
        }
    }
}
