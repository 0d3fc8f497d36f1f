/*
 * Body text of the delete-completed confirmation, showing how many codes in pickupCodes are
 * completed.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.obmetia.pickupcode.android.domain.model.PickupCode

@Composable
internal fun DeleteCompletedDialogText(
    pickupCodes: MutableState<List<PickupCode>>
) {
    // Reading value here makes the count follow list changes by recomposing.
    val completedCount = pickupCodes.value.count { it.isCompleted }
    Text(
        text = "确认要删除全部已取包裹吗？这将删除 $completedCount 个已取包裹，此操作不可撤销。",
        fontSize = 16.sp
    )
}
