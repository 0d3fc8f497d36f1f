/*
 * Shows a price-check message beside an OK button in a full-width row, and tapping OK asks the
 * view model to clear the price confirmation.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obmetia.pickupcode.android.presentation.viewmodel.SubscriptionViewModel

/**
 * Callable only inside a Column content block because of the ColumnScope receiver; a null
 * viewModel still shows the button, but tapping it does nothing.
 */
@Composable
internal fun ColumnScope.PriceCheckRow(
    priceCheckMessage: String,
    viewModel: SubscriptionViewModel?
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
            // Weight 1f gives the message all the width the button leaves, so long text wraps
            // instead of pushing OK off the row.
            Text(
                text = priceCheckMessage,
                modifier = Modifier.weight(1f),
                color = Color(0xFF856404),
                fontSize = 14.sp
            )
        TextButton(
            onClick = {
                viewModel?.clearPriceConfirmation()
            }
        ) {
            // Uses the same color literal as the message text.
            Text("OK", color = Color(0xFF856404))
        }
    }
}
