package com.obmetia.pickupcode.android.presentation.ui.screen

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow collector for tracking scroll position and updating TopBar visibility.
 *
 * Forces the TopBar visible while the list is being scrolled towards a larger position.
 */
internal class ScrollPositionCollector(
    private val listState: LazyListState,
    private val previousScrollPosition: Ref.LongRef,
    private val forceTopBarVisible: MutableState<Boolean>,
) : FlowCollector<Long> {
    /**
     * The previous position is compared before being overwritten, so the first emission is
     * measured against whatever the shared ref starts with.
     */
    override suspend fun emit(value: Long) {
        val isScrollingDown = listState.isScrollInProgress && value > previousScrollPosition.element
        // Writes on every emission, so any non-increasing value or idle list resets the flag to
        // false.
        forceTopBarVisible.value = isScrollingDown
        previousScrollPosition.element = value
    }
}
