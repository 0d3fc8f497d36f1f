package com.obmetia.pickupcode.android.presentation.ui.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

// Forwards a newly collected, valid index to the current selection and the callback
internal class SelectionCollector<T>(
    private val items: List<T>,
    private val onSelectionChanged: (Int) -> Unit,
    private val currentSelectedIndex: MutableState<Int>
) : FlowCollector<Int?> {
    /**
     * Null values are ignored, so a missing index never changes the selection.
     */
    override suspend fun emit(value: Int?) {
        // Only an index below items.size that differs from the current one is applied; a repeated
        // value triggers no callback.
        value?.let { index ->
            if (index != currentSelectedIndex.value && index < items.size) {
                currentSelectedIndex.value = index
                onSelectionChanged(index)
            }
        }
    }
}
