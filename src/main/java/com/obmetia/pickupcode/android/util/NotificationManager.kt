/*
 * Posts two kinds of notification: one for each newly found pickup code, and one that counts the
 * parcels still waiting. Building the class registers both channels, so every later post has a
 * channel to go to. Each post first checks PermissionManager.hasNotificationPermission and returns
 * quietly if that check fails. It then attaches a tap intent that opens MainActivity. Each kind
 * uses a fixed ID, so a new post replaces the last one of its kind, and the cancel methods remove
 * them by those IDs.
 */
package com.obmetia.pickupcode.android.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.obmetia.pickupcode.android.MainActivity
import com.obmetia.pickupcode.android.R
import com.obmetia.pickupcode.android.domain.model.PickupCode

class NotificationManager(private val context: Context) {
    
    companion object {
        // 取件提醒渠道：用于新的取件码通知
        const val CHANNEL_ID_PICKUP_REMINDER = "pickup_reminder"
        // 一般信息渠道：用于未取快递汇总等低干扰提醒
        const val CHANNEL_ID_GENERAL = "general"
        const val NOTIFICATION_ID_PICKUP = 1001
        const val NOTIFICATION_ID_GENERAL = 1002
    }
    
    init {
        createNotificationChannels()
    }
    
    private fun createNotificationChannels() {
        // This is fully qualified because this class's own name shadows the platform
        // NotificationManager.
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
        
        // 取件提醒渠道：默认优先级，有声音与震动
        val pickupChannel = NotificationChannel(
            CHANNEL_ID_PICKUP_REMINDER,
            "取件提醒",
            android.app.NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "新的快递取件码通知"
            enableVibration(true)
            setShowBadge(true)
        }
        
        // 一般信息渠道：低干扰提醒
        val generalChannel = NotificationChannel(
            CHANNEL_ID_GENERAL,
            "一般通知",
            android.app.NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "应用一般信息通知"
            enableVibration(false)
            setShowBadge(false)
        }
        
        // Once a channel exists the system keeps the user's settings for it, so changing
        // importance or vibration here does not reach devices that already created these IDs.
        notificationManager.createNotificationChannels(listOf(pickupChannel, generalChannel))
    }
    
    fun showPickupNotification(pickupCode: PickupCode) {
        // 检查通知权限
        if (!hasNotificationPermission()) {
            Log.w("PickupNotification", "通知权限未开启，跳过取件通知展示")
            return
        }
        
        val intent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TOP
            // brings an existing MainActivity to the front instead of stacking another one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        
        // Request code 0 and the same target as the summary notification mean both share one
        // PendingIntent. FLAG_IMMUTABLE gives the mutability flag that Android 12 and later
        // require.
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent, 
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        
        // Unknown codes pass through unchanged; for example, sf_express becomes 顺丰速运.
        val courierDisplayName = CourierMapping.getCourierDisplayName(pickupCode.courier)
        
        val summaryLine = buildSummaryLine(pickupCode, courierDisplayName)
        // The same line serves as the collapsed text and the expanded big text. VISIBILITY_PRIVATE
        // hides it on a secure lock screen.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID_PICKUP_REMINDER)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("有新的快递")
            .setContentText(summaryLine)
            .setStyle(NotificationCompat.BigTextStyle().bigText(summaryLine))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .build()
        
        val notificationManager = NotificationManagerCompat.from(context)
        try {
            // notify can throw SecurityException if the permission is revoked after the check
            // above; the failure is swallowed with no log.
            notificationManager.notify(NOTIFICATION_ID_PICKUP, notification)
        } catch (e: SecurityException) {
            // 静默处理异常通知失败
        }
    }
    
    fun showSummaryNotification(pendingCount: Int) {
        // Only a count of exactly zero is skipped, and that leaves any summary already shown in
        // place.
        if (!hasNotificationPermission() || pendingCount == 0) return
        
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        
        val summaryText = "🔔您有 $pendingCount 件未取快递，记得取件哦～"
        
        // The low-importance channel posts this without sound or vibration, unlike the pickup
        // channel.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID_GENERAL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("您有未取快递")
            .setContentText(summaryText)
            .setStyle(NotificationCompat.BigTextStyle().bigText(summaryText))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)  // 低优先级，减少干扰
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setOnlyAlertOnce(true)  // 仅首次显示时发出提醒，避免重复干扰
            .build()
        
        val notificationManager = NotificationManagerCompat.from(context)
        
        try {
            notificationManager.notify(NOTIFICATION_ID_GENERAL, notification)
        } catch (e: SecurityException) {
            // 静默处理异常通知失败
        }
    }
    
    fun cancelPickupNotification() {
        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.cancel(NOTIFICATION_ID_PICKUP)
    }
    
    fun cancelSummaryNotification() {
        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.cancel(NOTIFICATION_ID_GENERAL)
    }
    
    fun cancelAllNotifications() {
        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.cancelAll()
    }

    /**
     * 构建通知中的摘要展示行
     * 顺序：签名（若有） > 取件地点（若有） > 快递公司（若可用）
     * 最终文本：【签名/地点/公司】：取件码（若无则提示待取件）
     */
    private fun buildSummaryLine(
        pickupCode: PickupCode,
        courierDisplayName: String
    ): String {
        // The first non-blank source wins. With no signature, a blank location and courier
        // sf_express, the line is 【顺丰速运】： followed by the code. An unmapped courier code is
        // non-blank, so it is shown raw.
        val receiver: String = when {
            !pickupCode.signature.isNullOrBlank() -> pickupCode.signature
            pickupCode.location.isNotBlank() -> pickupCode.location
            courierDisplayName.isNotBlank() -> courierDisplayName
            else -> "新快递"
        }
        // A blank code shows 待取件, giving 【新快递】：待取件 when every source above is blank as well.
        val codeText = if (pickupCode.code.isNotBlank()) pickupCode.code else "待取件"
        return "【" + receiver + "】：" + codeText
    }
    
    private fun hasNotificationPermission(): Boolean {
        // This is true only when the runtime permission is granted and the user has not switched
        // off the app's notifications.
        return PermissionManager.hasNotificationPermission(context)
    }
}
