/*
 * Refreshes both home-screen widget kinds and the launcher badge that shows how many pickup codes
 * are not yet completed. updateAllWidgets runs on the caller's thread and hands each widget kind
 * to its own update helper in turn. It then starts the badge update, which continues in coroutines
 * after the method returns: the count is taken on the IO dispatcher and set on Main. On some
 * manufacturers the badge is set a second time after a delay. Failures are caught and logged, not
 * rethrown.
 */
package com.obmetia.pickupcode.android.widget

import android.content.Context
import android.os.Build
import android.util.Log
import com.obmetia.pickupcode.android.data.local.DatabaseSingleton
import com.obmetia.pickupcode.android.data.repository.PickupCodeRepositoryImpl
import com.obmetia.pickupcode.android.util.BadgeManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object AllWidgetUpdateHelper {
    private const val TAG = "AllWidgetUpdateHelper"

    /**
     * 更新所有已安装的类型的Widget
     * 包括：
     * - PickupReminderWidgetProvider (4*2)
     * - SimpleTestWidgetProvider (3*1)
     * - 应用角标更新
     */
    fun updateAllWidgets(context: Context) {
        Log.d(TAG, "开始更新所有Widget")
        
        // Thread.sleep blocks the calling thread for 50 ms. An exception from either helper skips
        // every later step, including the badge.
        try {
            // 短暂延迟后再更新
            Thread.sleep(50)
            
            // 更新主Widget (4*2)
            PickupReminderWidgetUpdateHelper.updateAllWidgets(context)
            Log.d(TAG, "PickupReminderWidget (4*2)更新完成")
            
            // 更新简易Widget (3*1)
            SimpleTestWidgetUpdateHelper.updateAllWidgets(context)
            Log.d(TAG, "SimpleTestWidget (3*1)更新完成")
            
            // 更新应用角标
            updateAppBadge(context)
            
            Log.d(TAG, "所有Widget更新完成")
        } catch (e: Exception) {
            Log.e(TAG, "更新Widget时发生错误", e)
        }
    }
    
    /**
     * 更新应用角标显示待取包裹数量
     */
    private fun updateAppBadge(context: Context) {
        // This try covers the database read and the count. The nested launches below run as
        // separate coroutines outside it.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                Log.d(TAG, "开始更新应用角标")
                // 获取待取包裹数量并更新角标
                val database = DatabaseSingleton.getDatabase(context)
                val repository = PickupCodeRepositoryImpl(
                    database.pickupCodeDao()
                )
                val allPickupCodes = repository.getAllPickupCodesSync()
                // 统计所有未取包裹总数
                val waitingCount = allPickupCodes.count { !it.isCompleted }
                Log.d(TAG, "计算得到待取包裹数量: $waitingCount")
                
                // 在主线程更新角标
                CoroutineScope(Dispatchers.Main).launch {
                    BadgeManager.setBadgeCount(context, waitingCount)
                    Log.d(TAG, "应用角标已更新为: $waitingCount")
                    
                    // 针对特殊设备（小米、一加、OPPO、vivo）延迟后再设置一次角标
                    if (needsSpecialBadgeHandling()) {
                        CoroutineScope(Dispatchers.IO).launch {
                            // Branch order decides ties: a device that passes the OPPO check gets
                            // 300 ms even if a later check would also match.
                            val delay = when {
                                isOppoDevice() -> 300L
                                isVivoDevice() -> 400L
                                isXiaomiDevice() -> 500L
                                isOnePlusDevice() -> 500L
                                else -> 500L
                            }
                            // Blocks an IO pool thread rather than suspending, then sets the same
                            // count again on Main.
                            Thread.sleep(delay)
                            CoroutineScope(Dispatchers.Main).launch {
                                BadgeManager.setBadgeCount(context, waitingCount)
                                Log.d(TAG, "特殊设备角标重试更新: $waitingCount")
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "更新应用角标失败", e)
            }
        }
    }
    
    /**
     * True when any one of the four manufacturer checks matches.
     */
    private fun needsSpecialBadgeHandling(): Boolean {
        return isXiaomiDevice() || isOnePlusDevice() || isOppoDevice() || isVivoDevice()
    }
    
    private fun isXiaomiDevice(): Boolean {
        val manufacturer = Build.MANUFACTURER.lowercase()
        // Lowercased substring match on the manufacturer only, so any manufacturer name containing
        // "mi" passes.
        return manufacturer.contains("xiaomi") || manufacturer.contains("mi")
    }
    
    /**
     * Checks both MANUFACTURER and BRAND, so either field alone can match.
     */
    private fun isOnePlusDevice(): Boolean {
        val manufacturer = Build.MANUFACTURER.lowercase()
        val brand = Build.BRAND.lowercase()
        return manufacturer.contains("oneplus") || brand.contains("oneplus")
    }
    
    private fun isOppoDevice(): Boolean {
        val manufacturer = Build.MANUFACTURER.lowercase()
        val brand = Build.BRAND.lowercase()
        return manufacturer.contains("oppo") || brand.contains("oppo")
    }
    
    private fun isVivoDevice(): Boolean {
        val manufacturer = Build.MANUFACTURER.lowercase()
        val brand = Build.BRAND.lowercase()
        return manufacturer.contains("vivo") || brand.contains("vivo")
    }
}
