/*
 * Completes a batch of pending pickup codes. Each one is first persisted through the repository.
 * The in-memory list is then rebuilt with the matching entries flagged completed and timestamped,
 * and published to the state and the optional callback. Finally, tab 0 is switched to tab 1. A
 * throwing repository call stops the method before any state changes.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.obmetia.pickupcode.android.data.repository.PickupCodeRepositoryImpl
import com.obmetia.pickupcode.android.domain.model.PickupCode

/**
 * Marks the pending pickup codes as completed in the repository and in the in-memory list.
 */
internal class PickupCodesUpdater(
    private val pendingCodes: List<PickupCode>,
    private val onDataUpdate: ((List<PickupCode>) -> Unit)?,
    private val actualRepository: PickupCodeRepositoryImpl,
    private val pickupCodes: MutableState<List<PickupCode>>,
    private val selectedPackageTab: MutableIntState,
    private val selectedBottomTab: MutableState<Int>,
    private val showFilters: MutableState<Boolean>,
    private val selectedSignature: MutableState<String>,
    private val selectedTimeFilter: MutableState<String>,
) {
    /** Marks pending packages completed in persistence and moves from the Active tab to History. */
    suspend operator fun invoke() {
        pendingCodes.forEach { code ->
            actualRepository.markAsCompleted(code.id)
        }
        val completedCodes =
            pickupCodes.value.map { code ->
                if (pendingCodes.any { it.id == code.id }) {
                    // The clock is read once per matched entry, so entries completed in one batch
                    // can get slightly different timestamps.
                    code.copy(
                        isCompleted = true,
                        dateCompleted = System.currentTimeMillis(),
                    )
                } else {
                    // Entries are matched by id, so a pending id absent from the list is persisted
                    // but never added here.
                    code
                }
            }
        pickupCodes.value = completedCodes
        onDataUpdate?.invoke(completedCodes)

        // Only tab 0 triggers the switch, so a caller already on tab 1 stays there.
        if (selectedPackageTab.intValue == 0) {
            handlePackageTabSelection(
                selectedPackageTab = selectedPackageTab,
                selectedBottomTab = selectedBottomTab,
                showFilters = showFilters,
                selectedSignature = selectedSignature,
                selectedTimeFilter = selectedTimeFilter,
                targetTabIndex = 1,
            )
        }
    }
}
