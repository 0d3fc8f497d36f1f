package com.obmetia.pickupcode.android.presentation.viewmodel

/**
 * Settings 界面的 UI 状态
 */
data class SettingsUiState(
    val notificationEnabled: Boolean = true,
    val reminderEnabled: Boolean = true,
    val reminderTime: String = "每天 18:00 提醒",
    val qrCodeDisplayMode: String = "全部展示",
    val scanMode: String = "全部展示",
    val historyRetention: String = "不删除",
    val widgetShowAddress: Boolean = true
)
