/*
 * Batch form of adding codes. It records SMS usage for all new codes in one recordUsage call, then
 * inserts them one at a time in list order. After that it calls the widget update once, appends
 * the codes to the in-memory list and hands that list to the optional callback.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.obmetia.pickupcode.android.data.local.SettingsRepository
import com.obmetia.pickupcode.android.data.local.UserDao
import com.obmetia.pickupcode.android.data.repository.PickupCodeRepositoryImpl
import com.obmetia.pickupcode.android.domain.model.PickupCode
import com.obmetia.pickupcode.android.domain.model.User
import com.obmetia.pickupcode.android.util.SmsUsageManager
import com.obmetia.pickupcode.android.widget.AllWidgetUpdateHelperOptimized

internal suspend fun addPickupCodes(
    newPickupCodes: List<PickupCode>,
    context: Context,
    settingsRepository: SettingsRepository,
    userDao: UserDao,
    onDataUpdate: ((List<PickupCode>) -> Unit)?,
    currentUser: State<User?>,
    remainingSmsCount: MutableState<Int?>,
    actualRepository: PickupCodeRepositoryImpl,
    pickupCodes: MutableState<List<PickupCode>>
) {
    val user = currentUser.value
    // Only unsubscribed users have their SMS usage counted, one per added code
    if (newPickupCodes.isNotEmpty() && user != null && !user.isSubscribed) {
        SmsUsageManager.recordUsage(context, user.id, newPickupCodes.size, false, settingsRepository, userDao)?.let { remainingSmsCount.value = it.remainingCount }
    }

    // Each insert is awaited in turn. If one throws, the later codes are not inserted and the
    // state is left unchanged.
    newPickupCodes.forEach { actualRepository.insertPickupCode(it) }
    AllWidgetUpdateHelperOptimized.updateAllWidgets(context)
    // Keeps the batch order: [A] plus [B, C] gives [A, B, C].
    val currentList = pickupCodes.value + newPickupCodes
    pickupCodes.value = currentList
    onDataUpdate?.invoke(currentList)
}
