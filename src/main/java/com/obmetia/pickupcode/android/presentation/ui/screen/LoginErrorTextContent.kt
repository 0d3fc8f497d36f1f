/*
 * Shows a login error message as small red padded text inside a column.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun ColumnScope.LoginErrorTextContent(errorMessage: MutableState<String?>) {
    // The state's value is read with !!, so it must hold a non-null message whenever this
    // composes, or a NullPointerException is thrown.
    Text(
        text = errorMessage.value!!,
        modifier = Modifier.padding(12.dp),
        color = Color.Red,
        fontSize = 14.sp,
    )
}
