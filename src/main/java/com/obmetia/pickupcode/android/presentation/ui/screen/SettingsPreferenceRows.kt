/*
 * Builds the settings card's list of preference rows: two switches that only pro users can turn
 * on, one switch any user can change, and three rows that show a current value and open a picker.
 * Every row reads its value from `uiState` when it is drawn, and every change goes through the
 * view model. The picker rows only set a `MutableState` flag to true. Opening the dialog, applying
 * the choice and clearing the flag all happen wherever those flags are observed. The class holds
 * these dependencies, and `invoke` draws the rows.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.obmetia.pickupcode.android.presentation.viewmodel.SettingsUiState
import com.obmetia.pickupcode.android.presentation.viewmodel.SettingsViewModel

/**
 * `uiState` is held as a `State` and read through `.value` inside the composable, so the rows
 * recompose with new settings even when this object is built only once.
 */
internal class SettingsPreferenceRows(
    private val isProUser: Boolean,
    private val viewModel: SettingsViewModel,
    private val onNavigateToSubscription: () -> Unit,
    private val showNotificationInfoDialog: MutableState<Boolean>,
    private val uiState: State<SettingsUiState>,
    private val showTimePickerDialog: MutableState<Boolean>,
    private val showQrCodeDialog: MutableState<Boolean>,
    private val showScanDialog: MutableState<Boolean>,
    private val showHistoryDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        cardScope: ColumnScope,
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            SettingsSwitchItem(
                icon = Icons.Default.NotificationsActive,
                iconColor = Color(0xFF4CAF50),
                title = "待取件通知",
                proLabel = "PRO",
                infoIcon = Icons.Default.Info,
                infoIconColor = Color(0xFF9E9E9E),
                hintTitle = "待取件通知说明",
                checked = uiState.value.notificationEnabled,
                onCheckedChange = { enabled ->
                    if (isProUser) {
                        // For pro users the switch value goes straight to the view model, both on
                        // and off.
                        viewModel.setNotificationEnabled(enabled)
                    } else {
                        // Non-pro users are sent to the subscription screen and the setting stays off
                        if (enabled) {
                            onNavigateToSubscription()
                        }
                        // `false` is written even when the user was switching off. For example, a
                        // non-pro user flips the switch on: the subscription screen opens, the
                        // stored value becomes false, and because `checked` reads `uiState`, the
                        // switch shows as off again.
                        viewModel.setNotificationEnabled(false)
                    }
                },
                onInfoClick = {
                    showNotificationInfoDialog.value = true
                },
            )
            // The same inset divider goes between each pair of rows. The 16dp horizontal padding
            // keeps the line away from the card edges.
            Divider(
                modifier = Modifier.padding(horizontal = 16.dp),
                thickness = 0.5.dp,
                color = Color(0xFFF0F0F0),
            )
            // The time row opens the time picker for any user, whether or not reminders are
            // enabled or the user is pro. Only the enable switch is limited to pro users.
            ReminderSettingItem(
                icon = Icons.Default.AccessTime,
                iconColor = Color(0xFFFF9800),
                title = "未取件定时提醒",
                time = uiState.value.reminderTime,
                showBadge = true,
                enabled = uiState.value.reminderEnabled,
                onEnabledChange = { enabled ->
                    if (isProUser) {
                        // The reminder switch uses the same rule as the notification switch: pro
                        // users set it freely.
                        viewModel.setReminderEnabled(enabled)
                    } else {
                        if (enabled) {
                            onNavigateToSubscription()
                        }
                        // Forced off for non-pro users, so a refused attempt leaves the stored
                        // value at false.
                        viewModel.setReminderEnabled(false)
                    }
                },
                onTimeClick = {
                    showTimePickerDialog.value = true
                },
            )
            Divider(
                modifier = Modifier.padding(horizontal = 16.dp),
                thickness = 0.5.dp,
                color = Color(0xFFF0F0F0),
            )
            // No pro check here, so any user can change whether the widget shows the address.
            SettingsSwitchItem(
                icon = Icons.Default.Place,
                iconColor = Color(0xFF3F51B5),
                title = "小组件显示地址",
                checked = uiState.value.widgetShowAddress,
                onCheckedChange = { enabled -> viewModel.setWidgetShowAddress(enabled) },
            )
            Divider(
                modifier = Modifier.padding(horizontal = 16.dp),
                thickness = 0.5.dp,
                color = Color(0xFFF0F0F0),
            )
            // The row shows the stored QR code display mode. Tapping it only raises
            // `showQrCodeDialog`, and the new mode is saved by whatever handles that dialog.
            SettingsSelectItem(
                icon = Icons.Default.QrCode,
                iconColor = Color(0xFF2196F3),
                title = "首页身份码入口展示",
                value = uiState.value.qrCodeDisplayMode,
                onClick = {
                    showQrCodeDialog.value = true
                },
            )
            Divider(
                modifier = Modifier.padding(horizontal = 16.dp),
                thickness = 0.5.dp,
                color = Color(0xFFF0F0F0),
            )
            // Works like the QR code row but raises `showScanDialog`. The value shown changes only
            // after the view model updates `scanMode`.
            SettingsSelectItem(
                icon = Icons.Default.QrCodeScanner,
                iconColor = Color(0xFFFF5722),
                title = "扫一扫",
                value = uiState.value.scanMode,
                onClick = {
                    showScanDialog.value = true
                },
            )
            Divider(
                modifier = Modifier.padding(horizontal = 16.dp),
                thickness = 0.5.dp,
                color = Color(0xFFF0F0F0),
            )
            // This is the last row and has no divider after it, so the list ends without a
            // trailing line inside the card.
            SettingsSelectItem(
                icon = Icons.Default.History,
                iconColor = Color(0xFF607D8B),
                title = "历史记录保留",
                value = uiState.value.historyRetention,
                onClick = {
                    showHistoryDialog.value = true
                },
            )
        }
    }
}
