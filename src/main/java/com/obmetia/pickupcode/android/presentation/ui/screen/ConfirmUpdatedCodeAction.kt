/*
 * Calls onConfirm with updatedPickupCode after a 150 ms suspending pause, and cancelling the
 * coroutine during the delay means the callback never runs.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import com.obmetia.pickupcode.android.domain.model.PickupCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

private class ConfirmUpdatedCodeAction(
    private val onConfirm: (PickupCode) -> Unit,
    private val updatedPickupCode: PickupCode,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(150)
        onConfirm(updatedPickupCode)
    }
}
