package com.obmetia.pickupcode.android.presentation.ui.screen

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow collector for managing TopBar visibility during scrolling.
 *
 * Clears the forced TopBar visibility once a false value is emitted.
 */
internal class TopBarVisibilityCollector(
    private val forceTopBarVisible: MutableState<Boolean>,
) : FlowCollector<Boolean> {
    /**
     * Only false is acted on; a true emission leaves the flag untouched rather than forcing it on.
     */
    override suspend fun emit(value: Boolean) {
        if (!value) {
            forceTopBarVisible.value = false
        }
    }
}
