/*
 * Sets the launcher icon badge number by choosing a strategy from Build.MANUFACTURER, and falls
 * back to the generic strategy when the chosen one returns false or throws. Each strategy
 * implements BadgeStrategy and returns true once its broadcast or content-provider call finishes
 * without an exception, so true means the request was sent, not that a badge appeared. Each
 * setBadgeCount call records one attempt, plus a success when the chosen or fallback strategy
 * returns true. These counts live in an in-memory map keyed by the lowercased manufacturer, which
 * getBadgeStatistics exposes.
 */
package com.obmetia.pickupcode.android.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log

/**
 * 优化的角标管理器 - 支持多种厂商的角标显示方案
 */
object BadgeManagerOptimized {
    
    private const val TAG = "BadgeManagerOptimized"
    
    // 角标成功率统计
    private val successRates = mutableMapOf<String, BadgeStatistics>()
    
    /**
     * Mutable counters for one manufacturer; attempts and successes are only ever incremented, and
     * lastSuccessMethod is never written in this object, so it keeps its empty default.
     */
    data class BadgeStatistics(
        var attempts: Int = 0,
        var successes: Int = 0,
        var lastSuccessMethod: String = ""
    )
    
    /**
     * 设置角标数量，厂商策略失败时改用通用策略
     */
    fun setBadgeCount(context: Context, count: Int) {
        Log.d(TAG, "设置角标数字: $count")
        
        // Lowercasing makes the contains checks in getBadgeStrategy case-insensitive, e.g.
        // "Xiaomi" becomes "xiaomi".
        val manufacturer = Build.MANUFACTURER.lowercase()
        val strategy = getBadgeStrategy(manufacturer)
        
        // 统计尝试次数
        updateStatistics(manufacturer, attempt = true)
        
        // The attempt is counted before the try block, so a strategy that throws still raises
        // attempts while successes stays the same, lowering the logged rate.
        try {
            val success = strategy.setBadge(context, count)
            if (success) {
                updateStatistics(manufacturer, success = true)
                Log.d(TAG, "角标设置成功: $manufacturer")
            } else {
                // 如果失败，尝试通用方案
                val fallbackStrategy = GenericBadgeStrategy()
                // The fallback runs only when the chosen strategy returned false; if the chosen
                // one was already GenericBadgeStrategy, it simply runs a second time. A fallback
                // success is credited to this manufacturer's counters.
                val fallbackSuccess = fallbackStrategy.setBadge(context, count)
                if (fallbackSuccess) {
                    updateStatistics(manufacturer, success = true)
                    Log.d(TAG, "角标备用策略成功: $manufacturer")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "角标设置失败: $manufacturer", e)
            // 尝试通用方案
            try {
                // On this exception path the fallback's result is ignored, so no success is
                // recorded even if it returns true.
                val fallbackStrategy = GenericBadgeStrategy()
                fallbackStrategy.setBadge(context, count)
            } catch (fallbackException: Exception) {
                Log.e(TAG, "角标备用策略也失败", fallbackException)
            }
        }
    }
    
    /**
     * 获取对应厂商的角标策略
     */
    private fun getBadgeStrategy(manufacturer: String): BadgeStrategy {
        // Checks run top to bottom and the first match wins, so any manufacturer string containing
        // the letters "mi" maps to the Xiaomi strategy before the later checks are reached;
        // unmatched names get the generic strategy.
        return when {
            manufacturer.contains("xiaomi") || manufacturer.contains("mi") -> XiaomiBadgeStrategy()
            manufacturer.contains("huawei") -> HuaweiBadgeStrategy()
            manufacturer.contains("samsung") -> SamsungBadgeStrategy()
            manufacturer.contains("oppo") -> OppoBadgeStrategy()
            manufacturer.contains("vivo") -> VivoBadgeStrategy()
            manufacturer.contains("oneplus") -> OnePlusBadgeStrategy()
            else -> GenericBadgeStrategy()
        }
    }
    
    /**
     * 更新角标统计数据
     */
    private fun updateStatistics(manufacturer: String, attempt: Boolean = false, success: Boolean = false) {
        // getOrPut creates a zeroed entry the first time a manufacturer is seen, so the first call
        // with attempt = true gives attempts 1.
        val stats = successRates.getOrPut(manufacturer) { BadgeStatistics() }
        if (attempt) stats.attempts++
        if (success) stats.successes++
        
        val successRate = if (stats.attempts > 0) {
            (stats.successes * 100.0 / stats.attempts).toInt()
        } else 0
        
        // The rate is an integer percent truncated toward zero: 2 successes out of 3 attempts
        // gives 66.67, logged as 66.
        Log.d(TAG, "角标统计 - $manufacturer: 成功率 ${successRate}% (${stats.successes}/${stats.attempts})")
    }
    
    /**
     * 获取角标策略统计信息
     */
    fun getBadgeStatistics(): Map<String, BadgeStatistics> {
        // toMap copies the map, but its values are the same BadgeStatistics objects, so later
        // calls keep changing the counters seen through the returned map.
        return successRates.toMap()
    }
    
    /**
     * Each vendor method returns true when its request completed without an exception and false
     * when it caught one.
     */
    interface BadgeStrategy {
        fun setBadge(context: Context, count: Int): Boolean
    }
    
    class XiaomiBadgeStrategy : BadgeStrategy {
        override fun setBadge(context: Context, count: Int): Boolean {
            return try {
                Log.d(TAG, "使用小米角标策略")
                // The component extra has the form "package/class", e.g. "a.b/a.b.MainActivity"; a
                // count of 0 or less sends empty text instead of a number.
                val intent = Intent("android.intent.action.APPLICATION_MESSAGE_UPDATE").apply {
                    putExtra("android.intent.extra.update_application_component_name", 
                           "${context.packageName}/${getMainActivityClassName(context)}")
                    putExtra("android.intent.extra.update_application_message_text", 
                           if (count > 0) count.toString() else "")
                }
                context.sendBroadcast(intent)
                true
            } catch (e: Exception) {
                Log.w(TAG, "小米角标策略失败", e)
                false
            }
        }
    }
    
    class HuaweiBadgeStrategy : BadgeStrategy {
        override fun setBadge(context: Context, count: Int): Boolean {
            return try {
                Log.d(TAG, "使用华为角标策略")
                val bundle = Bundle().apply {
                    putString("package", context.packageName)
                    putString("class", getMainActivityClassName(context))
                    putInt("badgenumber", count)
                }
                // Passes package, activity class and count in the Bundle to the "change_badge"
                // method of this provider; the returned Bundle is ignored.
                context.contentResolver.call(
                    Uri.parse("content://com.huawei.android.launcher.settings/badge/"),
                    "change_badge",
                    null,
                    bundle
                )
                true
            } catch (e: Exception) {
                Log.w(TAG, "华为角标策略失败", e)
                false
            }
        }
    }
    
    class SamsungBadgeStrategy : BadgeStrategy {
        override fun setBadge(context: Context, count: Int): Boolean {
            return try {
                Log.d(TAG, "使用三星角标策略")
                val intent = Intent("android.intent.action.BADGE_COUNT_UPDATE").apply {
                    putExtra("badge_count", count)
                    putExtra("badge_count_package_name", context.packageName)
                    putExtra("badge_count_class_name", getMainActivityClassName(context))
                }
                context.sendBroadcast(intent)
                true
            } catch (e: Exception) {
                Log.w(TAG, "三星角标策略失败", e)
                false
            }
        }
    }
    
    class OppoBadgeStrategy : BadgeStrategy {
        override fun setBadge(context: Context, count: Int): Boolean {
            return try {
                Log.d(TAG, "使用OPPO角标策略")
                val bundle = Bundle().apply {
                    putInt("app_badge_count", count)
                }
                // Unlike the Huawei call, the package name goes in the arg parameter and the
                // Bundle carries only the count.
                context.contentResolver.call(
                    Uri.parse("content://com.android.badge/badge"),
                    "setAppBadgeCount",
                    context.packageName,
                    bundle
                )
                true
            } catch (e: Exception) {
                Log.w(TAG, "OPPO角标策略失败", e)
                false
            }
        }
    }
    
    class VivoBadgeStrategy : BadgeStrategy {
        override fun setBadge(context: Context, count: Int): Boolean {
            return try {
                Log.d(TAG, "使用VIVO角标策略")
                // Uses the same extras as the OnePlus strategy; only the action string differs.
                val intent = Intent("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM").apply {
                    putExtra("packageName", context.packageName)
                    putExtra("className", getMainActivityClassName(context))
                    putExtra("notificationNum", count)
                }
                context.sendBroadcast(intent)
                true
            } catch (e: Exception) {
                Log.w(TAG, "VIVO角标策略失败", e)
                false
            }
        }
    }
    
    class OnePlusBadgeStrategy : BadgeStrategy {
        override fun setBadge(context: Context, count: Int): Boolean {
            return try {
                Log.d(TAG, "使用一加角标策略")
                // Uses the same extra names and values as the VIVO strategy, under a different
                // action.
                val intent = Intent("com.oneplus.launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM").apply {
                    putExtra("packageName", context.packageName)
                    putExtra("className", getMainActivityClassName(context))
                    putExtra("notificationNum", count)
                }
                context.sendBroadcast(intent)
                true
            } catch (e: Exception) {
                Log.w(TAG, "一加角标策略失败", e)
                false
            }
        }
    }
    
    class GenericBadgeStrategy : BadgeStrategy {
        override fun setBadge(context: Context, count: Int): Boolean {
            return try {
                Log.d(TAG, "使用通用角标策略")
                
                // 尝试多种通用方案
                val intents = listOf(
                    Intent("android.intent.action.BADGE_COUNT_UPDATE"),
                    Intent("com.android.launcher.action.UNREAD_CHANGED"),
                    Intent("com.sec.android.provider.badge.action.BADGE_COUNT_UPDATE")
                )
                
                // All three actions get the same three extras; a failure on one is logged and the
                // loop moves on to the next.
                for (intent in intents) {
                    try {
                        intent.putExtra("badge_count", count)
                        intent.putExtra("badge_count_package_name", context.packageName)
                        intent.putExtra("badge_count_class_name", getMainActivityClassName(context))
                        context.sendBroadcast(intent)
                    } catch (e: Exception) {
                        Log.w(TAG, "通用方法失败: ${intent.action}", e)
                    }
                }
                // Returns true even if every broadcast failed, because those exceptions are caught
                // inside the loop.
                true
            } catch (e: Exception) {
                Log.w(TAG, "通用角标策略失败", e)
                false
            }
        }
    }
    
    /**
     * 获取主Activity的类名
     */
    private fun getMainActivityClassName(context: Context): String {
        // Derives the class name from the package, e.g. package "a.b" gives "a.b.MainActivity"; it
        // does not look up the app's real launcher activity.
        return "${context.packageName}.MainActivity"
    }
}
