/*
 * Confirm button of the delete-completed dialog. A press launches a coroutine that calls
 * removeCompletedPickupCodes, then syncData, then pushes the repository list into pickupCodes and
 * onDataUpdate. Meanwhile the calling code shows the count toast at once, schedules its hiding and
 * closes the dialog.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obmetia.pickupcode.android.data.repository.PickupCodeRepositoryImpl
import com.obmetia.pickupcode.android.domain.model.PickupCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@Composable
internal fun DeleteCompletedConfirmButton(
    scope: CoroutineScope,
    actualRepository: PickupCodeRepositoryImpl,
    context: Context,
    onDataUpdate: (List<PickupCode>) -> Unit,
    pickupCodes: MutableState<List<PickupCode>>,
    toastMessage: MutableState<String>,
    showCustomToast: MutableState<Boolean>,
    showDeleteConfirmDialog: MutableState<Boolean>
) {
    fun deleteCompleted() {
        // Counted before the launch because the coroutine later replaces pickupCodes.value: 3
        // completed out of 5 still shows 3 after the list shrinks.
        val completedCount = pickupCodes.value.count { it.isCompleted }
        scope.launch {
            removeCompletedPickupCodes(actualRepository, context, onDataUpdate, pickupCodes)
            actualRepository.syncData()
            // One read of the list after the delete; a collector here would outlive the press.
            actualRepository.getAllPickupCodes().first().let { codes ->
                pickupCodes.value = codes
                onDataUpdate(codes)
            }
        }
        // 显示删除结果Toast
        toastMessage.value = "已删除 $completedCount 个已取包裹"
        showCustomToast.value = true
        // 自动隐藏Toast
        scope.launch {
            // This runs in its own coroutine, so the toast hides after 3000 ms whether or not the
            // delete coroutine has finished.
            delay(3000)
            showCustomToast.value = false
        }
        // 关闭确认对话框
        showDeleteConfirmDialog.value = false
    }

    TextButton(onClick = { deleteCompleted() }) {
        Text("删除")
    }
}
