/*
 * Stores each loaded list of pickup codes in shared state and then sets the loaded flag, so the
 * flag is true only once codes are available.
 */
package com.obmetia.pickupcode.android

import androidx.compose.runtime.MutableState
import com.obmetia.pickupcode.android.domain.model.PickupCode

class PickupCodeLoadCallback(
    private val cachedPickupCodes: MutableState<List<PickupCode>>,
    private val isDataLoaded: MutableState<Boolean>
) : suspend (List<PickupCode>) -> Unit {
    override suspend fun invoke(codes: List<PickupCode>) {
        cachedPickupCodes.value = codes
        isDataLoaded.value = true
    }
}
