/*
 * Suspends for two seconds, then hides the custom toast. If the coroutine is cancelled during the
 * delay, the toast stays shown.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

/**
 * 延迟2秒后隐藏演示Toast提示
 */
private suspend fun showDemoToastAction(
    showCustomToastState: MutableState<Boolean>
) {
    delay(2000)
    showCustomToastState.value = false
}
