/*
 * Renders a manual add form whose values all live in MutableStates owned by the caller. The
 * composable only writes edits back into them, so the caller decides their starting values and
 * when to reset them. The courier field is a read-only dropdown anchor: it shows the display name
 * matching the code in selectedCourier, and picking an item stores the code and closes the menu.
 * Cancel just calls onDismiss.
 */
package com.obmetia.pickupcode.android.presentation.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The manual add form: code, courier picked from [courierOptions] (code to display name), location,
 * phone and deadline. Confirm passes the trimmed code and null for each blank optional field.
 */
@Composable
internal fun AddPickupCodeDialogContent(
    onDismiss: () -> Unit,
    code: MutableState<String>,
    showCourierDropdown: MutableState<Boolean>,
    courierOptions: List<Pair<String, String>>,
    selectedCourier: MutableState<String>,
    location: MutableState<String>,
    phoneNumber: MutableState<String>,
    deadline: MutableState<String>,
    onConfirm: (
        code: String,
        courier: String?,
        location: String?,
        phone: String?,
        deadline: String?,
    ) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Title of the form.
        Text(text = "添加取件码", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        OutlinedTextField(
            value = code.value,
            onValueChange = { code.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("取件码") },
            singleLine = true,
        )
        // Expansion is driven entirely by showCourierDropdown. Tapping the anchor toggles it
        // through onExpandedChange, and dismissing the menu sets it to false.
        ExposedDropdownMenuBox(
            expanded = showCourierDropdown.value,
            onExpandedChange = { showCourierDropdown.value = it },
        ) {
            // 显示所选快递公司的名称，未选时为空
            OutlinedTextField(
                value = courierOptions.firstOrNull { it.first == selectedCourier.value }?.second.orEmpty(),
                onValueChange = {},
                modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable),
                readOnly = true,
                label = { Text("快递公司") },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = showCourierDropdown.value) },
            )
            // Uses the ExposedDropdownMenu of the box scope, which positions the menu under the
            // anchor field.
            ExposedDropdownMenu(
                expanded = showCourierDropdown.value,
                onDismissRequest = { showCourierDropdown.value = false },
            ) {
                // Each entry shows the name and stores the code. With an empty option list the
                // menu opens with no items.
                courierOptions.forEach { (courierCode, courierName) ->
                    DropdownMenuItem(
                        text = { Text(courierName) },
                        onClick = {
                            selectedCourier.value = courierCode
                            showCourierDropdown.value = false
                        },
                    )
                }
            }
        }
        OutlinedTextField(
            value = location.value,
            onValueChange = { location.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("取件地点") },
            singleLine = true,
        )
        OutlinedTextField(
            value = phoneNumber.value,
            onValueChange = { phoneNumber.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("联系电话") },
            singleLine = true,
        )
        // The deadline is free text, passed on trimmed with no date parsing or format check.
        OutlinedTextField(
            value = deadline.value,
            onValueChange = { deadline.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("截止时间") },
            singleLine = true,
        )
        // Buttons are right-aligned with 8 dp between them.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        ) {
            TextButton(onClick = onDismiss) { Text("取消") }
            // The courier is not trimmed, since it holds a code picked from courierOptions or the
            // caller's starting value. A code made only of spaces keeps the button disabled, so
            // onConfirm never receives an empty code after trimming.
            Button(
                onClick = {
                    onConfirm(
                        code.value.trim(),
                        selectedCourier.value.ifBlank { null },
                        location.value.trim().ifBlank { null },
                        phoneNumber.value.trim().ifBlank { null },
                        deadline.value.trim().ifBlank { null },
                    )
                },
                enabled = code.value.isNotBlank(),
            ) {
                Text("确定")
            }
        }
    }
}
