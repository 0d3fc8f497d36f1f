/*
 * Names four permission-check outcomes: request notification or reminder permission, or open the
 * matching settings page.
 */
package com.obmetia.pickupcode.android.presentation.viewmodel

/**
 * 权限检查结果
 */
enum class PermissionCheckEvent {
    NOTIFICATION_PERMISSION_REQUIRED,    // 需要通知权限
    REMINDER_PERMISSION_REQUIRED,        // 需要提醒权限
    NOTIFICATION_SETTINGS_REQUIRED,      // 需要跳转到通知设置
    REMINDER_SETTINGS_REQUIRED,          // 需要跳转到提醒设置
}
