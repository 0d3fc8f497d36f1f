/*
 * Shows the bulk pickup dialog's cancel button. Its click lambda, remembered without keys, only
 * sets showBulkPickupDialog to false.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun BulkPickupDialogCancelButton(showBulkPickupDialog: MutableState<Boolean>) {
    TextButton(onClick = remember {
        { showBulkPickupDialog.value = false }
    }, content = { Text("取消") })
}
