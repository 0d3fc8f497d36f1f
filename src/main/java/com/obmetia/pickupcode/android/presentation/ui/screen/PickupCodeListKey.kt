/*
 * Maps a lazy-list index to an item key by applying itemKey to the pickup code at that index in
 * data.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import com.obmetia.pickupcode.android.domain.model.PickupCode

private class PickupCodeListKey(
    private val itemKey: (PickupCode) -> Any,
    private val data: List<PickupCode>
) : (Int) -> Any {
    override fun invoke(index: Int) = itemKey(data[index])
}
