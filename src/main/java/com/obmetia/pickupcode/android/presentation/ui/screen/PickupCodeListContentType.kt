/*
 * Maps a lazy-list index to a content type by applying itemContentType to the pickup code at that
 * index in data.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import com.obmetia.pickupcode.android.domain.model.PickupCode

private class PickupCodeListContentType(
    private val itemContentType: (PickupCode) -> Any?,
    private val data: List<PickupCode>
) : (Int) -> Any? {
    override fun invoke(index: Int) = itemContentType(data[index])
}
