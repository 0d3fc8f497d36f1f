/*
 * Suspends for 2000 ms and then hides the custom toast. If the coroutine is cancelled during the
 * delay, the toast stays visible.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

internal suspend fun hideCustomToastAfterDelay(showCustomToast: MutableState<Boolean>) {
    delay(2000)
    showCustomToast.value = false
}
