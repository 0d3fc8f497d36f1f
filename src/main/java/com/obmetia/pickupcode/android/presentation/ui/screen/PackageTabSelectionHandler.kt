/*
 * Wraps handlePackageTabSelection as an (Int) -> Unit, so it can be passed where a tab-index
 * callback is expected. It holds the five state objects that function needs and forwards each
 * call's index as targetTabIndex.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class PackageTabSelectionHandler(
    private val selectedPackageTab: MutableIntState,
    private val selectedBottomTab: MutableState<Int>,
    private val showFilters: MutableState<Boolean>,
    private val selectedSignature: MutableState<String>,
    private val selectedTimeFilter: MutableState<String>
) : (Int) -> Unit {

    override fun invoke(tab: Int) {
        handlePackageTabSelection(
            selectedPackageTab = selectedPackageTab,
            selectedBottomTab = selectedBottomTab,
            showFilters = showFilters,
            selectedSignature = selectedSignature,
            selectedTimeFilter = selectedTimeFilter,
            targetTabIndex = tab
        )
    }
}
