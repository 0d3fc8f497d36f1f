/*
 * Saves one new pickup code and updates the screen state to match. For an unsubscribed user it
 * first records one SMS use and, if recordUsage returns a result, stores its remaining count. It
 * then inserts the code, calls the widget update, appends the code to the in-memory list and
 * passes that list to the optional callback.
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

internal suspend fun addPickupCode(
    context: Context,
    settingsRepository: SettingsRepository,
    userDao: UserDao,
    actualRepository: PickupCodeRepositoryImpl,
    newPickupCode: PickupCode,
    onDataUpdate: ((List<PickupCode>) -> Unit)?,
    currentUser: State<User?>,
    remainingSmsCount: MutableState<Int?>,
    pickupCodes: MutableState<List<PickupCode>>
) {
    // Read once, so the check and the recordUsage call use the same user. A null user skips usage
    // counting, but the code is still saved.
    val user = currentUser.value
    // Only unsubscribed users have their SMS usage counted
    if (user != null && !user.isSubscribed) {
        SmsUsageManager.recordUsage(context, user.id, 1, false, settingsRepository, userDao)?.let { remainingSmsCount.value = it.remainingCount }
    }

    actualRepository.insertPickupCode(newPickupCode)
    AllWidgetUpdateHelperOptimized.updateAllWidgets(context)
    // A new list is built and assigned, so the state sees a change. The code goes at the end: [A,
    // B] becomes [A, B, C].
    val currentList = pickupCodes.value + newPickupCode
    pickupCodes.value = currentList
    onDataUpdate?.invoke(currentList)
}
