/*
 * Passes one PickupCode to onConfirm after a 150 ms suspending pause. ConfirmSingleCode wraps the
 * action and runs it in the calling coroutine, so the callback is skipped if that coroutine is
 * cancelled during the delay.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import com.obmetia.pickupcode.android.domain.model.PickupCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

private class ConfirmSingleCodeAction(
    private val onConfirm: (PickupCode) -> Unit,
    private val newPickupCode: PickupCode,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(150)
        onConfirm(newPickupCode)
    }
}

/**
 * Confirms one code (new or edited) through [ConfirmSingleCodeAction].
 */
internal suspend fun CoroutineScope.ConfirmSingleCode(onConfirm: (PickupCode) -> Unit, code: PickupCode) =
    ConfirmSingleCodeAction(onConfirm, code)(this)
