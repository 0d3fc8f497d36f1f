/*
 * Deletes completed pickup codes from the repository and refreshes every widget through
 * AllWidgetUpdateHelperOptimized. It then drops completed entries from the in-memory list and
 * passes the result to onDataUpdate when that callback is set. The steps run in order within the
 * calling coroutine.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import android.content.Context

import androidx.compose.runtime.MutableState

import com.obmetia.pickupcode.android.data.repository.PickupCodeRepositoryImpl
import com.obmetia.pickupcode.android.domain.model.PickupCode
import com.obmetia.pickupcode.android.widget.AllWidgetUpdateHelperOptimized

internal suspend fun removeCompletedPickupCodes(
    actualRepository: PickupCodeRepositoryImpl,
    context: Context,
    onDataUpdate: ((List<PickupCode>) -> Unit)?,
    pickupCodes: MutableState<List<PickupCode>>
) {
    // 从数据库中永久删除已完成的取件码
    actualRepository.deleteAllCompletedPickupCodes()

    // 强制更新小组件
    AllWidgetUpdateHelperOptimized.updateAllWidgets(context)

    // 更新本地数据并通知外部
    val updatedList = pickupCodes.value.filter { !it.isCompleted }
    // The list is filtered in memory rather than reloaded. For example, [A completed, B pending]
    // becomes [B].
    pickupCodes.value = updatedList

    // 通知外部数据变化
    onDataUpdate?.invoke(updatedList)
}
