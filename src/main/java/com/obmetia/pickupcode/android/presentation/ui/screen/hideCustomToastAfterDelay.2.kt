package com.obmetia.pickupcode.android.presentation.ui.screen

import androidx.compose.runtime.MutableState

/**
 * 隐藏自定义Toast
 */
suspend fun hideCustomToastAfterDelay(showCustomToast: MutableState<Boolean>) {
    // Delay in ms; the flag is cleared only if the coroutine is not cancelled first.
    kotlinx.coroutines.delay(2000)
    showCustomToast.value = false
}
