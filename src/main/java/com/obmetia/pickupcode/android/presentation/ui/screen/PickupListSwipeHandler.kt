/*
 * Maps horizontal swipes on the pickup list to tab navigation while the drawer is closed. A left
 * swipe past the threshold moves package tab 0 to 1, or opens Settings from tab 1. A right swipe
 * past it moves tab 1 back to 0. Both directions act only when bottom tab 0 is selected, and tab
 * changes go through handlePackageTabSelection with the shared state holders.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Swipe navigation handler for Packages <-> Settings surfaces.
 *
 * Swipes are ignored while the drawer is open.
 */
internal class PickupListSwipeHandler(
    private val drawerState: DrawerState,
    private val swipeThresholdPx: Float,
    private val onNavigateToSettings: (Boolean) -> Unit,
    private val selectedBottomTab: MutableState<Int>,
    private val selectedPackageTab: MutableIntState,
    private val showFilters: MutableState<Boolean>,
    private val selectedSignature: MutableState<String>,
    private val selectedTimeFilter: MutableState<String>,
) {
    /** Captures swipe-left/swipe-right gestures on the pickup list viewport. */
    suspend fun invoke(scope: PointerInputScope) {
        scope.detectHorizontalSwipeWithDirectionArbitration { dragAmount ->
            if (drawerState.isClosed) {
                // The threshold is compared against the signed drag amount, so with a threshold of
                // 100 a drag of -120 counts as left and +80 as nothing.
                when {
                    dragAmount <= -swipeThresholdPx -> {
                        handleSwipeLeftFromList()
                    }

                    // Bottom-tab and package-tab checks sit in this condition, so a right swipe
                    // anywhere else falls through to the empty branch.
                    dragAmount >= swipeThresholdPx && selectedBottomTab.value == 0 && selectedPackageTab.intValue == 1 -> {
                        handleSwipeRightFromHistory()
                    }

                    else -> {}
                }
            }
        }
    }

    /** Swipe-left advances from waiting list to history, then to Settings. */
    private fun handleSwipeLeftFromList() {
        // Left swipes on any bottom tab other than 0 are ignored.
        if (selectedBottomTab.value != 0) return
        // Package tab values other than 0 and 1 do nothing.
        when (selectedPackageTab.intValue) {
            0 -> {
                handlePackageTabSelection(
                    selectedPackageTab = selectedPackageTab,
                    selectedBottomTab = selectedBottomTab,
                    showFilters = showFilters,
                    selectedSignature = selectedSignature,
                    selectedTimeFilter = selectedTimeFilter,
                    targetTabIndex = 1, // History tab
                )
            }

            1 -> {
                onNavigateToSettings(true)
            }
        }
    }

    /** Swipe-right from the History package tab returns to the Active tab. */
    private fun handleSwipeRightFromHistory() {
        handlePackageTabSelection(
            selectedPackageTab = selectedPackageTab,
            selectedBottomTab = selectedBottomTab,
            showFilters = showFilters,
            selectedSignature = selectedSignature,
            selectedTimeFilter = selectedTimeFilter,
            targetTabIndex = 0, // Active tab
        )
    }
}
