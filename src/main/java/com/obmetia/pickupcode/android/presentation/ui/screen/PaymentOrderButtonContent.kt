/*
 * Composable body for the payment button label, placed inside a Row so its children line up
 * horizontally. It reads the shared subscription UI state and shows either a gray spinner with a
 * label while loading or a single green label otherwise.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obmetia.pickupcode.android.presentation.viewmodel.SubscriptionUiState

@Composable
internal fun RowScope.PaymentOrderButtonContent(uiState: State<SubscriptionUiState>) {
    // Reading value here subscribes this composable to the state, so the label swaps as soon as
    // the loading flag flips.
    if (uiState.value.isLoading) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = Color(0xFF444444),
            strokeWidth = 2.dp
        )
        // Keeps an 8dp gap between the 20dp spinner and the label.
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = "处理中...",
            color = Color(0xFF444444),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    } else {
        Text(
            text = "确认支付",
            color = Color(0xFF00E500),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
