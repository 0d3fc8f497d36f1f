/*
 * Triggers a redraw of every SimpleTestWidgetProvider instance from app code by broadcasting
 * ACTION_REFRESH; the provider's onReceive then looks up all widget ids and calls onUpdate.
 */
package com.obmetia.pickupcode.android.widget

import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * SimpleTestWidget更新辅助类
 */
object SimpleTestWidgetUpdateHelper {
    
    private const val TAG = "SimpleTestWidgetUpdateHelper"
    
    /**
     * 发送刷新广播，更新所有SimpleTestWidget实例
     */
    fun updateAllWidgets(context: Context) {
        Log.d(TAG, "手动触发SimpleTestWidget更新")
        
        val refreshIntent = Intent(context, SimpleTestWidgetProvider::class.java)
        refreshIntent.action = SimpleTestWidgetProvider.ACTION_REFRESH
        context.sendBroadcast(refreshIntent)
    }
}
