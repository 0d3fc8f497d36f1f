/*
 * Keeps a card's id in the removing set for 300 ms, then takes it out.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import androidx.compose.runtime.MutableState

import com.obmetia.pickupcode.android.domain.model.PickupCode

import kotlinx.coroutines.delay

/**
 * 移除卡片ID
 */
suspend fun removeCardIdAfterDelay(pickupCode: PickupCode, removingCardIds: MutableState<Set<String>>) {
    delay(300)
    // Removing an id that is not present leaves the set's contents unchanged.
    removingCardIds.value = removingCardIds.value - pickupCode.id
}
