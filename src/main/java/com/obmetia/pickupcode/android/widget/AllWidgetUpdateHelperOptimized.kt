/*
 * Refreshes every widget type and the launcher badge from one entry point. updateAllWidgets calls
 * three per-widget helpers in order. It then starts a badge update that reads pickup codes on the
 * IO dispatcher and passes the pending count to BadgeManager on the main thread.
 * batchUpdateWidgets repeats only the badge update. smartUpdateWidgets chooses between the
 * badge-only path and the full refresh using per-manufacturer statistics from
 * BadgeManagerOptimized. The object keeps no state; each badge update opens its own coroutine
 * scope.
 */
package com.obmetia.pickupcode.android.widget

import android.content.Context
import android.os.Build
import android.util.Log
import com.obmetia.pickupcode.android.data.local.DatabaseSingleton
import com.obmetia.pickupcode.android.data.repository.PickupCodeRepositoryImpl
import com.obmetia.pickupcode.android.util.BadgeManager
import com.obmetia.pickupcode.android.util.BadgeManagerOptimized
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 优化后的全局Widget更新助手
 * 使用BadgeManager更新角标，BadgeManagerOptimized只提供角标统计
 */
object AllWidgetUpdateHelperOptimized {
    
    private const val TAG = "AllWidgetUpdateHelperOptimized"
    
    /**
     * 更新所有已安装的Widget
     * 使用BadgeManager管理应用角标
     */
    fun updateAllWidgets(context: Context) {
        Log.d(TAG, "开始更新所有Widget")
        
        val startTime = System.currentTimeMillis()
        
        // One try covers all three helpers and the badge launch, so an exception from an earlier
        // helper skips the later ones and the badge update.
        try {
            // 更新取件提醒Widget
            PickupReminderWidgetUpdateHelper.updateAllWidgets(context)
            Log.d(TAG, "PickupReminderWidget (4*2)更新完成")
            
            // 更新简单测试Widget
            SimpleTestWidgetUpdateHelper.updateAllWidgets(context)
            Log.d(TAG, "SimpleTestWidget (3*1)更新完成")
            
            // 更新极简Widget (4*1)
            PickupReminderSimpleWidgetUpdateHelper.updateAllWidgets(context)
            Log.d(TAG, "PickupReminderSimpleWidget (4*1)更新完成")
            
            // 使用优化的应用角标管理
            updateAppBadgeOptimized(context)
            // The elapsed time covers the helper calls and the coroutine launch only; the badge
            // query finishes later on another thread.
            Log.d(TAG, "所有Widget更新完成，耗时: ${System.currentTimeMillis() - startTime}ms")
            
        } catch (e: Exception) {
            Log.e(TAG, "更新Widget时发生错误", e)
        }
    }
    
    /**
     * 使用BadgeManager更新应用角标
     */
    private fun updateAppBadgeOptimized(context: Context) {
        // A new scope per call is bound to no lifecycle, so the work goes on after the caller
        // returns, and errors inside it reach this inner catch, not the caller's.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                Log.d(TAG, "开始更新应用角标")
                
                // 获取待取包裹数量
                val database = DatabaseSingleton.getDatabase(context)
                val repository = PickupCodeRepositoryImpl(database.pickupCodeDao())
                
                val allPackages = repository.getAllPickupCodesSync()
                // Counts rows whose isCompleted is false; an empty table gives 0, which is still
                // passed to the badge.
                val pendingCount = allPackages.count { !it.isCompleted }
                
                Log.d(TAG, "计算得到待取包裹数量: $pendingCount")
                
                // 使用BadgeManager更新角标
                CoroutineScope(Dispatchers.Main).launch {
                    BadgeManager.setBadgeCount(context, pendingCount)
                    Log.d(TAG, "应用角标已更新为: $pendingCount")
                }
                
            } catch (e: Exception) {
                Log.e(TAG, "更新应用角标失败", e)
            }
        }
    }
    
    /**
     * 获取角标性能统计信息
     */
    fun getBadgePerformanceStats(): Map<String, BadgeManagerOptimized.BadgeStatistics> {
        return BadgeManagerOptimized.getBadgeStatistics()
    }
    
    /**
     * 批量更新多个Widget实例
     * 用于多Widget场景
     */
    fun batchUpdateWidgets(context: Context, count: Int) {
        Log.d(TAG, "开始批量更新Widget，数量: $count")
        
        val startTime = System.currentTimeMillis()
        
        // Each iteration launches an independent badge coroutine, and these may finish in any
        // order, so the logged times measure launching, not completion.
        repeat(count) { index ->
            try {
                updateAppBadgeOptimized(context)
                // Logs at indices 0, 10, 20 and so on, so a count of 25 logs three progress lines.
                if (index % 10 == 0) { // 每10次记录一次进度
                    Log.d(TAG, "已更新 $index/$count 个Widget")
                }
            } catch (e: Exception) {
                Log.e(TAG, "批量更新第 $index 个Widget失败", e)
            }
        }
        
        val totalTime = System.currentTimeMillis() - startTime
        Log.d(TAG, "批量更新完成，总耗时: ${totalTime}ms, 平均耗时: ${totalTime.toDouble() / count}ms")
    }
    
    /**
     * 智能更新策略
     * 根据厂商和历史成功率选择更新策略
     */
    fun smartUpdateWidgets(context: Context) {
        Log.d(TAG, "使用智能更新策略")
        
        val stats = getBadgePerformanceStats()
        // Lowercased so the lookup finds a statistics key only when that key is the lowercase
        // manufacturer name, whatever case the device reports.
        val manufacturer = Build.MANUFACTURER.lowercase()
        val manufacturerStats = stats[manufacturer]
        
        if (manufacturerStats != null) {
            // Integer percent, truncated: 9 successes of 10 attempts gives 90 and takes the fast
            // path, and 119 of 200 gives 59.5, truncated to 59, the conservative path; zero
            // attempts counts as 0%.
            val successRate = if (manufacturerStats.attempts > 0) {
                (manufacturerStats.successes * 100.0 / manufacturerStats.attempts).toInt()
            } else 0
            
            Log.d(TAG, "厂商 $manufacturer 历史成功率: $successRate%")
            
            // 根据成功率选择策略
            when {
                // The fast path refreshes only the badge and leaves every widget as it is.
                successRate >= 90 -> {
                    Log.d(TAG, "使用快速更新策略")
                    updateAppBadgeOptimized(context)
                }
                // The standard and conservative branches run the same full updateAllWidgets call.
                successRate >= 60 -> {
                    Log.d(TAG, "使用标准更新策略")
                    updateAllWidgets(context)
                }
                else -> {
                    Log.d(TAG, "使用保守更新策略")
                    updateAllWidgets(context)
                }
            }
        } else {
            Log.d(TAG, "没有历史数据，使用标准更新策略")
            updateAllWidgets(context)
        }
    }
}
