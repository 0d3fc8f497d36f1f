/*
 * Puts a completed pickup code back into the pending state, refreshes every home-screen widget,
 * and then closes the dialog with the animated dismiss. The three steps run in order, and an
 * exception in any of them skips the steps after it. UndoCompletion only forwards to this
 * function.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import android.content.Context
import android.util.Log

import androidx.compose.runtime.MutableState

import com.obmetia.pickupcode.android.data.repository.PickupCodeRepositoryImpl
import com.obmetia.pickupcode.android.domain.model.PickupCode
import com.obmetia.pickupcode.android.widget.AllWidgetUpdateHelperOptimized
import kotlinx.coroutines.CancellationException

/**
 * When repository is null, the status change is skipped, but the widget refresh and the dismissal
 * still run.
 */
internal suspend fun markPickupCodeUncompletedAndDismiss(
    repository: PickupCodeRepositoryImpl?,
    pickupCode: PickupCode,
    context: Context,
    isVisible: MutableState<Boolean>,
    onDismiss: () -> Unit
) {
    // Any failure but cancellation is only logged; the dialog then stays open, since dismissal is
    // skipped.
    try {
        repository?.markAsUncompleted(pickupCode.id)
        // Reached only if markAsUncompleted returned without throwing.
        AllWidgetUpdateHelperOptimized.updateAllWidgets(context)
        dismissWithAnimation(
            isVisible = isVisible,
            onDismiss = onDismiss
        )
    } catch (e: Exception) {
        // Rethrows cancellation so the coroutine is still cancelled, instead of treating it as an
        // ordinary failure.
        if (e is CancellationException) throw e
        // The failure is only written to the log; nothing here tells the user.
        Log.e("AddPickupCodeDialog", "恢复到待取失败", e)
    }
}

/**
 * The dialog's undo-completion button: same as [markPickupCodeUncompletedAndDismiss].
 */
internal suspend fun UndoCompletion(
    repository: PickupCodeRepositoryImpl?,
    pickupCode: PickupCode,
    context: Context,
    isVisible: MutableState<Boolean>,
    onDismiss: () -> Unit
) = markPickupCodeUncompletedAndDismiss(repository, pickupCode, context, isVisible, onDismiss)
