/*
 * Opens the detail dialog for one code: locked users are sent to the subscription screen instead,
 * while others get the code stored in selectedPickupCode and showViewDialog set to true for the
 * dialog to read.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import androidx.compose.runtime.MutableState
import com.obmetia.pickupcode.android.domain.model.PickupCode

internal class ViewPickupCodeAction(
    private val requiresProLock: Boolean,
    private val onNavigateToSubscription: () -> Unit,
    private val pickupCode: PickupCode,
    private val selectedPickupCode: MutableState<PickupCode?>,
    private val showViewDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (requiresProLock) {
            onNavigateToSubscription()
            return
        }

        selectedPickupCode.value = pickupCode
        showViewDialog.value = true
    }
}
