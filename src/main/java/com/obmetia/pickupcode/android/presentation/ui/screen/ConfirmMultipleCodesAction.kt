/*
 * Hands the list held in multipleCodes to onConfirmMultiple after a 150 ms suspending pause, and
 * ConfirmMultipleCodes builds the action and runs it in the caller's coroutine. When
 * shouldLockNewCodes is true, each code is sent as a copy with requiresProToView = true, and
 * otherwise the codes pass unchanged.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import androidx.compose.runtime.MutableState
import com.obmetia.pickupcode.android.domain.model.PickupCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

private class ConfirmMultipleCodesAction(
    private val onConfirmMultiple: ((List<PickupCode>) -> Unit)?,
    private val multipleCodes: MutableState<List<PickupCode>>,
    private val shouldLockNewCodes: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(150)
        // multipleCodes.value is read after the pause, and a null callback makes the safe call
        // skip the mapping entirely.
        onConfirmMultiple?.invoke(
            multipleCodes.value.map { code ->
                if (shouldLockNewCodes) {
                    code.copy(requiresProToView = true)
                } else {
                    code
                }
            }
        )
    }
}

/**
 * Confirms every parsed code through [ConfirmMultipleCodesAction].
 */
internal suspend fun CoroutineScope.ConfirmMultipleCodes(
    onConfirmMultiple: ((List<PickupCode>) -> Unit)?,
    multipleCodes: MutableState<List<PickupCode>>,
    shouldLockNewCodes: Boolean,
) = ConfirmMultipleCodesAction(onConfirmMultiple, multipleCodes, shouldLockNewCodes)(this)
