/*
 * Holds stateless checks for the SMS and notification permissions, along with request codes and
 * rationale texts for asking. Notification access counts as held only when both the runtime grant
 * and the app's notification switch allow it.
 */
package com.obmetia.pickupcode.android.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.activity.ComponentActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

object PermissionManager {
    
    const val REQUEST_SMS_PERMISSIONS = 1001
    const val REQUEST_NOTIFICATION_PERMISSION = 1002
    
    val SMS_PERMISSIONS = arrayOf(
        Manifest.permission.RECEIVE_SMS,
        Manifest.permission.READ_SMS
    )
    
    val NOTIFICATION_PERMISSIONS = arrayOf(
        Manifest.permission.POST_NOTIFICATIONS
    )
    
    fun hasSMSPermissions(context: Context): Boolean {
        // Both SMS permissions must be granted; holding only RECEIVE_SMS returns false.
        return SMS_PERMISSIONS.all { permission ->
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        }
    }
    
    fun isNotificationPermissionGranted(context: Context): Boolean {
        // TIRAMISU is API 33, where POST_NOTIFICATIONS became a runtime permission.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            // Android 12 and below don't need runtime permission for notifications
            true
        }
    }
    
    fun areNotificationsEnabled(context: Context): Boolean {
        // This follows the user's switch in system settings, which can be off even when the
        // runtime permission is granted.
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }
    
    fun hasNotificationPermission(context: Context): Boolean {
        return isNotificationPermissionGranted(context) && areNotificationsEnabled(context)
    }
    
    fun getMissingSMSPermissions(context: Context): List<String> {
        // The order of SMS_PERMISSIONS is kept, so with only READ_SMS denied the result is
        // [READ_SMS].
        return SMS_PERMISSIONS.filter { permission ->
            ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED
        }
    }
    
    fun isPermissionPermanentlyDenied(context: Context, permission: String): Boolean {
        return if (context is ComponentActivity) {
            // shouldShowRequestPermissionRationale is also false before the first request, so this
            // means permanent denial only after a request was refused.
            !context.shouldShowRequestPermissionRationale(permission)
        } else {
            false
        }
    }
    
    fun getPermissionRationale(permission: String): String {
        return when (permission) {
            Manifest.permission.RECEIVE_SMS -> "需要接收短信权限来自动识别快递取件码短信"
            Manifest.permission.READ_SMS -> "需要读取短信权限来解析已有的快递短信"
            Manifest.permission.POST_NOTIFICATIONS -> "需要通知权限来提醒您新的取件码"
            else -> "需要此权限来提供完整功能"
        }
    }
}
