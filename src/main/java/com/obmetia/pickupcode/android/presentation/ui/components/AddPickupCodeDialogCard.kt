/*
 * Wraps the pickup-code form in an elevated, full-width Material 3 card and forwards all form
 * state and callbacks to AddPickupCodeDialogContent unchanged.
 */
package com.obmetia.pickupcode.android.presentation.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds no state of its own: the caller owns the MutableState holders, so edits made inside the
 * content are seen by the caller.
 */
@Composable
private fun AddPickupCodeDialogCard(
    modifier: Modifier,
    onDismiss: () -> Unit,
    code: MutableState<String>,
    showCourierDropdown: MutableState<Boolean>,
    courierOptions: List<Pair<String, String>>,
    selectedCourier: MutableState<String>,
    location: MutableState<String>,
    phoneNumber: MutableState<String>,
    deadline: MutableState<String>,
    onConfirm: (
        code: String,
        courier: String?,
        location: String?,
        phone: String?,
        deadline: String?,
    ) -> Unit,
) {
    // The caller's modifier comes first, then full width and 16 dp padding, so the padding sits
    // outside the card's surface.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .padding(16.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),
    ) {
        // Gets every argument except the modifier, which stays on the Card.
        AddPickupCodeDialogContent(
            onDismiss = onDismiss,
            code = code,
            showCourierDropdown = showCourierDropdown,
            courierOptions = courierOptions,
            selectedCourier = selectedCourier,
            location = location,
            phoneNumber = phoneNumber,
            deadline = deadline,
            onConfirm = onConfirm,
        )
    }
}
