/*
 * Holds the settings screen state and writes user changes back through SettingsRepository. On
 * creation it subscribes to seven repository flows and folds their latest values into one
 * SettingsUiState, so the UI only ever sees state read back from storage. Setters launch
 * coroutines that persist the change and run side effects: scheduling or cancelling
 * ReminderWorker, cleaning pickup records, refreshing widgets. Turning notifications or reminders
 * on first checks permissions. On failure it publishes a PermissionCheckEvent and saves nothing,
 * and the UI must call clearPermissionCheckEvent after handling it.
 */
package com.obmetia.pickupcode.android.presentation.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obmetia.pickupcode.android.data.local.DatabaseSingleton
import com.obmetia.pickupcode.android.data.local.SettingsRepository
import com.obmetia.pickupcode.android.data.repository.PickupCodeRepositoryImpl
import com.obmetia.pickupcode.android.widget.AllWidgetUpdateHelperOptimized
import com.obmetia.pickupcode.android.worker.ReminderWorker
import com.obmetia.pickupcode.android.util.PermissionManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * 设置页面ViewModel
 */
class SettingsViewModel(
    private val settingsRepository: SettingsRepository,
    private val context: Context
) : ViewModel() {

    /**
     * Only the collector in observeSettings writes this, so the setters never change it directly;
     * they wait for the repository flows to emit again.
     */
    private val _uiState = MutableStateFlow(SettingsUiState())
    val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()

    /**
     * Because a StateFlow ignores a value equal to the current one, the same event is not
     * delivered again until clearPermissionCheckEvent resets it to null.
     */
    private val _permissionCheckEvent = MutableStateFlow<PermissionCheckEvent?>(null)
    val permissionCheckEvent: StateFlow<PermissionCheckEvent?> = _permissionCheckEvent.asStateFlow()

    init {
        observeSettings()
    }

    private fun observeSettings() {
        viewModelScope.launch {
            // This combine takes an array of values, indexed in argument order. Adding or
            // reordering flows means updating every index and cast below. Nothing is emitted until
            // all seven flows have produced a value.
            combine(
                settingsRepository.notificationEnabled,
                settingsRepository.reminderEnabled,
                settingsRepository.reminderTime,
                settingsRepository.qrCodeDisplayMode,
                settingsRepository.scanMode,
                settingsRepository.historyRetention,
                settingsRepository.widgetShowAddress
            ) { values ->
                val notificationEnabled = values[0] as Boolean
                val reminderEnabled = values[1] as Boolean
                val reminderTime = values[2] as Pair<Int, Int>
                val qrCodeDisplayMode = values[3] as String
                val scanMode = values[4] as String
                val historyRetention = values[5] as String
                val widgetShowAddress = values[6] as Boolean

                // 格式化提醒时间显示
                val hourStr = reminderTime.first.toString().padStart(2, '0')
                // Both parts are zero-padded, so hour 9 and minute 5 give the text "每天 09:05 提醒".
                val minuteStr = reminderTime.second.toString().padStart(2, '0')

                SettingsUiState(
                    notificationEnabled = notificationEnabled,
                    reminderEnabled = reminderEnabled,
                    reminderTime = "每天 $hourStr:$minuteStr 提醒",
                    qrCodeDisplayMode = qrCodeDisplayMode,
                    scanMode = scanMode,
                    historyRetention = historyRetention,
                    widgetShowAddress = widgetShowAddress
                )
            }.collect { state ->
                _uiState.value = state
            }
        }
    }

    /**
     * 通知开关
     */
    fun setNotificationEnabled(enabled: Boolean) {
        viewModelScope.launch {
            // Only enabling is gated. Disabling is always saved.
            if (enabled) {
                // 检查权限
                if (!PermissionManager.isNotificationPermissionGranted(context)) {
                    _permissionCheckEvent.value = PermissionCheckEvent.NOTIFICATION_PERMISSION_REQUIRED
                    // Returning here skips the save, so the stored switch keeps its old value and
                    // the user must toggle again after granting permission.
                    return@launch
                }
                // Runtime permission and the app-level notification switch are checked separately,
                // and each gives its own event.
                if (!PermissionManager.areNotificationsEnabled(context)) {
                    _permissionCheckEvent.value = PermissionCheckEvent.NOTIFICATION_SETTINGS_REQUIRED
                    return@launch
                }
            }
            settingsRepository.setNotificationEnabled(enabled)
        }
    }

    /**
     * 取餐提醒开关
     */
    fun setReminderEnabled(enabled: Boolean) {
        viewModelScope.launch {
            if (enabled) {
                // 检查权限
                if (!PermissionManager.isNotificationPermissionGranted(context)) {
                    _permissionCheckEvent.value = PermissionCheckEvent.REMINDER_PERMISSION_REQUIRED
                    return@launch
                }
                if (!PermissionManager.areNotificationsEnabled(context)) {
                    _permissionCheckEvent.value = PermissionCheckEvent.REMINDER_SETTINGS_REQUIRED
                    return@launch
                }

                // 启动提醒工作
                val (hour, minute) = settingsRepository.reminderTime.first()
                ReminderWorker.scheduleReminder(context, hour, minute)
            } else {
                // 停止提醒工作
                ReminderWorker.cancelReminder(context)
            }
            // The flag is saved only after the work has been scheduled or cancelled.
            settingsRepository.setReminderEnabled(enabled)
        }
    }

    /**
     * 设置提醒时间
     */
    fun setReminderTime(hour: Int, minute: Int) {
        viewModelScope.launch {
            // The new time is saved even when reminders are off. It is rescheduled only if they
            // are on, using the arguments rather than a reread value.
            settingsRepository.setReminderTime(hour, minute)
            // 如果提醒已启用，重新调度
            if (settingsRepository.reminderEnabled.first()) {
                ReminderWorker.scheduleReminder(context, hour, minute)
            }
        }
    }

    /**
     * 设置二维码显示方式
     */
    fun setQrCodeDisplayMode(mode: String) {
        viewModelScope.launch {
            settingsRepository.setQrCodeDisplayMode(mode)
        }
    }

    /**
     * 设置扫码后处理方式
     */
    fun setScanMode(mode: String) {
        viewModelScope.launch {
            settingsRepository.setScanMode(mode)
        }
    }

    /**
     * 设置历史保留策略
     */
    fun setHistoryRetention(retention: String) {
        viewModelScope.launch {
            // This suspends until the new retention is saved, and only then does the repository
            // run syncData.
            settingsRepository.setHistoryRetention(retention)
            // 立即按新的保留策略清理已取件记录
            PickupCodeRepositoryImpl(
                DatabaseSingleton.getDatabase(context).pickupCodeDao(),
                settingsRepository
            ).syncData()
        }
    }

    /**
     * 设置桌面小组件显示地址开关
     */
    fun setWidgetShowAddress(enabled: Boolean) {
        viewModelScope.launch {
            // Widgets are refreshed after the save completes.
            settingsRepository.setWidgetShowAddress(enabled)
            // 更新小组件显示
            AllWidgetUpdateHelperOptimized.updateAllWidgets(context)
        }
    }

    /**
     * 重置权限检查事件
     */
    fun clearPermissionCheckEvent() {
        // Resetting to null lets the same event fire again on the next failed attempt.
        _permissionCheckEvent.value = null
    }
}
