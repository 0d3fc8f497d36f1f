/*
 * Marks one card completed in the repository, then refreshes all widgets. After that it mirrors
 * the change in the in-memory list and passes the new list to the optional callback.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import android.content.Context

import androidx.compose.runtime.MutableState

import com.obmetia.pickupcode.android.data.repository.PickupCodeRepositoryImpl
import com.obmetia.pickupcode.android.domain.model.PickupCode
import com.obmetia.pickupcode.android.widget.AllWidgetUpdateHelperOptimized

/**
 * 标记卡片完成
 */
suspend fun markCardCompleted(repository: PickupCodeRepositoryImpl, pickupCode: PickupCode, context: Context, onDataUpdate: ((List<PickupCode>) -> Unit)?, pickupCodes: MutableState<List<PickupCode>>) {
    // 更新数据库中的记录状态
    repository.markAsCompleted(pickupCode.id)
    
    // 更新所有Widget（批量化处理）
    AllWidgetUpdateHelperOptimized.updateAllWidgets(context)

    // 更新状态
    val updatedPickupCodes = pickupCodes.value.map {
        // Only entries whose id matches are changed. If no id matches, the list comes back with
        // the same contents.
        if (it.id == pickupCode.id) it.copy(isCompleted = true, dateCompleted = System.currentTimeMillis()) else it
    }
    // Assigning a new list, rather than changing the old one, lets observers of this state see the
    // update.
    pickupCodes.value = updatedPickupCodes

    // 通知主页面更新数据
    onDataUpdate?.invoke(updatedPickupCodes)
}
