/*
 * Saves an edited code and calls the widget update. It then replaces the matching entry in the
 * in-memory list and passes the list to the optional callback.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import android.content.Context
import androidx.compose.runtime.MutableState
import com.obmetia.pickupcode.android.data.repository.PickupCodeRepositoryImpl
import com.obmetia.pickupcode.android.domain.model.PickupCode
import com.obmetia.pickupcode.android.widget.AllWidgetUpdateHelperOptimized

internal suspend fun updatePickupCodeAndRefresh(
    actualRepository: PickupCodeRepositoryImpl,
    updatedPickupCode: PickupCode,
    context: Context,
    onDataUpdate: ((List<PickupCode>) -> Unit)?,
    pickupCodes: MutableState<List<PickupCode>>
) {
    actualRepository.updatePickupCode(updatedPickupCode)
    AllWidgetUpdateHelperOptimized.updateAllWidgets(context)
    // Matches by id and keeps the position: editing B in [A, B, C] gives [A, B', C]. An id that is
    // not in the list leaves the list unchanged.
    val updatedList = pickupCodes.value.map { if (it.id == updatedPickupCode.id) updatedPickupCode else it }
    pickupCodes.value = updatedList
    onDataUpdate?.invoke(updatedList)
}
