/*
 * Wraps FilterSection, passing it values from the shared state holders and writing its callbacks
 * back into them, while recording how far down the root the header reaches. Sort, time-filter and
 * filter-visibility changes go straight into state, and signature and bulk clicks go to the passed
 * handlers. The delete action only opens the confirm dialog by setting showDeleteConfirmDialog.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned

@Composable
internal fun PickupListFilterHeader(
    gradientBottomPx: MutableState<Float>,
    filterAvailableSignatures: List<String>,
    signatureSelectionHandler: (String) -> Unit,
    filterBulkClick: () -> Unit,
    sortMode: MutableState<PickupSortMode>,
    selectedSignature: MutableState<String>,
    selectedPackageTab: MutableIntState,
    selectedTimeFilter: MutableState<String>,
    showFilters: MutableState<Boolean>,
    showDeleteConfirmDialog: MutableState<Boolean>
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .onGloballyPositioned { coordinates ->
                val bottom = coordinates.boundsInRoot().bottom
                // 记录筛选区域底部坐标，只增不减
                if (bottom > gradientBottomPx.value) {
                    gradientBottomPx.value = bottom
                }
            }
    ) {
        FilterSection(
            sortMode = sortMode.value,
            onSortModeChange = { sortMode.value = it },
            selectedSignature = selectedSignature.value,
            availableSignatures = filterAvailableSignatures,
            onSignatureSelected = signatureSelectionHandler,
            selectedPackageTab = selectedPackageTab.intValue,
            onBulkClick = filterBulkClick,
            selectedTimeFilter = selectedTimeFilter.value,
            onTimeFilterChange = { selectedTimeFilter.value = it },
            showFilters = showFilters.value,
            onToggleFilters = { showFilters.value = !showFilters.value },
            onDeleteCompleted = { showDeleteConfirmDialog.value = true }
        )
    }
}
