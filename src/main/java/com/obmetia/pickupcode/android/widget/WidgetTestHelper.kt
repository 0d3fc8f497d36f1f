/*
 * Logs how many pickup codes PickupCodeDataManager returns in total, pending and completed, plus
 * the details of each pending one, and then refreshes every widget through
 * AllWidgetUpdateHelperOptimized. A second routine builds three sample PickupCode objects in
 * memory only and logs that they must still be added through a repository. Both routines launch on
 * a new IO-dispatcher scope, so they return to the caller at once and report failures only to the
 * log.
 */
package com.obmetia.pickupcode.android.widget

import android.content.Context
import android.util.Log
import com.obmetia.pickupcode.android.data.local.PickupCodeDataManager
import com.obmetia.pickupcode.android.domain.model.PickupCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 小组件测试和调试助手
 * 用于验证数据同步是否正常工作
 */
object WidgetTestHelper {

    private const val TAG = "WidgetTestHelper"

    /**
     * 测试数据同步并刷新Widget
     */
    fun testWidgetDataSync(context: Context) {
        // A new scope per call keeps the data reads off the caller's thread. The method returns
        // before any of this block has run.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                Log.d(TAG, "开始测试Widget数据同步")

                // 获取数据库中的所有取件码
                val allCodes = PickupCodeDataManager.getPickupCodes(context)
                // The full, pending and completed lists come from three separate reads rather than
                // from filtering one list.
                val pendingCodes = PickupCodeDataManager.getPendingPickupCodes(context)
                val completedCodes = PickupCodeDataManager.getCompletedPickupCodes(context)

                Log.d(TAG, "数据库中总共有 ${allCodes.size} 个取件码")
                Log.d(TAG, "其中待取件 ${pendingCodes.size} 个")
                Log.d(TAG, "已完成 ${completedCodes.size} 个")

                // 打印待取件的详细信息
                pendingCodes.forEachIndexed { index, item ->
                    Log.d(TAG, "待取件 ${index + 1}: 【${item.courier}】${item.code}, 地址: ${item.location}")
                }

                // 刷新所有Widget
                AllWidgetUpdateHelperOptimized.updateAllWidgets(context)
                // This line is reached only after updateAllWidgets returns without throwing.
                Log.d(TAG, "Widget刷新完成")

            } catch (e: Exception) {
                // Any exception from the reads or the widget refresh ends up here and is only
                // logged, so the caller never learns that the run failed.
                Log.e(TAG, "测试Widget数据同步失败", e)
            }
        }
    }

    /**
     * 创建测试取件码数据（不会写入数据库）
     */
    fun addTestData(context: Context) {
        // This runs on its own IO scope, like the sync test. The sample codes exist only for the
        // life of this coroutine.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                Log.d(TAG, "添加测试数据")

                // 创建测试取件码数据，仅在内存中构造
                val testPickupCodes = listOf(
                    PickupCode(
                        code = "H3-7767",
                        courier = "妈妈驿站",
                        location = "学校东门便民服务点"
                    ),
                    PickupCode(
                        code = "3-2-0629",
                        courier = "菜鸟驿站",
                        location = "北苑路菜鸟驿站"
                    ),
                    PickupCode(
                        code = "7-1-8888",
                        courier = "顺丰速运",
                        location = "小区门卫室"
                    )
                )

                Log.d(TAG, "测试数据创建完成，需要通过Repository添加到数据库")

            } catch (e: Exception) {
                Log.e(TAG, "添加测试数据失败", e)
            }
        }
    }

}
