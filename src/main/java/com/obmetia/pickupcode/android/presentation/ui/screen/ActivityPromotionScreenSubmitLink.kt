/*
 * Drives one promotion-link submission through the caller's shared Compose states, toggling the
 * submitting flag around the suspend call.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Runs one link submission and updates the dialog state from its result; any exception but
 * cancellation becomes a failed result instead of escaping.
 */
internal suspend fun CoroutineScope.submitPromotionLink(
    onSubmitLink: suspend (String) -> PromotionSubmitResult,
    trimmedLink: String,
    onProGranted: (String) -> Unit,
    snackbarHostState: SnackbarHostState,
    isSubmitting: MutableState<Boolean>,
    inputError: MutableState<String?>,
    lastResult: MutableState<PromotionSubmitResult?>,
    showSubmitDialog: MutableState<Boolean>,
    linkInput: MutableState<String>
) {
    isSubmitting.value = true
    inputError.value = null
    val result = try {
        onSubmitLink(trimmedLink)
    } catch (error: Exception) {
        // Cancellation is rethrown so the coroutine still stops normally; only other failures
        // become a failed result.
        if (error is CancellationException) throw error
        PromotionSubmitResult(
            false,
            error.message ?: "提交失败，请稍后重试",
            false,
            null
        )
    }
    isSubmitting.value = false
    lastResult.value = result
    if (result.success) {
        // On success the dialog closes and the input resets. A Pro grant passes its message to
        // onProGranted instead of a snackbar.
        showSubmitDialog.value = false
        linkInput.value = ""
        inputError.value = null
        if (result.grantedPro) {
            onProGranted(result.message)
        } else {
            snackbarHostState.showSnackbar(result.message)
        }
    } else {
        // On failure the dialog stays open with the typed link, and the message appears both as
        // the field error and in a snackbar.
        inputError.value = result.message
        snackbarHostState.showSnackbar(result.message)
    }
}
