/*
 * Shows the confirm button of the bulk pickup dialog. On click it takes every code in pickupCodes
 * that is not completed and adds their ids to removingCardIds. It then builds a PickupCodesUpdater
 * with those codes and the caller's state holders, and invokes it in a coroutine. It also shows a
 * count toast for 2000 ms, clears removingCardIds after 300 ms and closes the dialog. All state
 * belongs to the caller, and the button only writes to it.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.obmetia.pickupcode.android.data.repository.PickupCodeRepositoryImpl
import com.obmetia.pickupcode.android.domain.model.PickupCode

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
internal fun BulkPickupConfirmButton(
    scope: CoroutineScope,
    actualRepository: PickupCodeRepositoryImpl,
    onDataUpdate: ((List<PickupCode>) -> Unit)?,
    selectedPackageTab: MutableIntState,
    pickupCodes: MutableState<List<PickupCode>>,
    removingCardIds: MutableState<Set<String>>,
    selectedBottomTab: MutableState<Int>,
    showFilters: MutableState<Boolean>,
    selectedSignature: MutableState<String>,
    selectedTimeFilter: MutableState<String>,
    toastMessage: MutableState<String>,
    showCustomToast: MutableState<Boolean>,
    showBulkPickupDialog: MutableState<Boolean>
) {
    TextButton(
        onClick = remember(scope, actualRepository, onDataUpdate, selectedPackageTab) {
                    {
                        // This snapshot is taken before any coroutine starts. For example, 5 codes
                        // with 2 completed gives 3 pending, and the toast then reports 3.
                        val pendingPackages = pickupCodes.value.filter { !it.isCompleted }
                        // The ids are merged into the existing set, so cards that are already
                        // animating keep their entries.
                        removingCardIds.value = removingCardIds.value + pendingPackages.map { it.id }.toSet()
                        scope.launch {
                            PickupCodesUpdater(
                                pendingPackages,
                                onDataUpdate,
                                actualRepository,
                                pickupCodes,
                                selectedPackageTab,
                                selectedBottomTab,
                                showFilters,
                                selectedSignature,
                                selectedTimeFilter
                            )()
                        }
                        // The count comes from the snapshot and is shown even when it is zero.
                        toastMessage.value = "已全部取出 ${pendingPackages.size} 个包裹"
                        showCustomToast.value = true
                        scope.launch {
                            delay(2000)
                            showCustomToast.value = false
                        }
                        // 延迟后清除动画状态
                        scope.launch {
                            // After 300 ms the whole set is emptied, including ids added by other
                            // callers.
                            delay(300)
                            removingCardIds.value = emptySet()
                        }
                        // launch returns at once, so the dialog closes before the launched work
                        // finishes.
                        showBulkPickupDialog.value = false
                    }
                },
        content = { Text("确定") }
    )
}
