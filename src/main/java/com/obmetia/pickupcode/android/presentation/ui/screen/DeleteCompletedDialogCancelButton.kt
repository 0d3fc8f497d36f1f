/*
 * Cancel button of the delete-completed dialog: a press only sets showDeleteConfirmDialog to
 * false, with no repository call.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun DeleteCompletedDialogCancelButton(
    showDeleteConfirmDialog: MutableState<Boolean>
) {
    TextButton(onClick = { showDeleteConfirmDialog.value = false }) {
        Text("取消", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
