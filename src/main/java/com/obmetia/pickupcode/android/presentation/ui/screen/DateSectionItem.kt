/*
 * Renders a lazy-list header for one date group through DateSectionHeader, showing the date and
 * how many codes the group holds; date must be non-null here.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.obmetia.pickupcode.android.domain.model.PickupCode

internal class DateSectionItem(
    private val date: String?,
    private val codes: List<PickupCode>
) {

    @Composable
    fun LazyItemScope.Content() {
        DateSectionHeader(
            date = date!!,
            count = codes.size
        )
    }
}
