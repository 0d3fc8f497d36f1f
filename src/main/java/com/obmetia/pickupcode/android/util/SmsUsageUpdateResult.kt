package com.obmetia.pickupcode.android.util

/**
 * 短信使用更新结果
 */
data class SmsUsageUpdateResult(
    val usedCount: Int,
    val remainingCount: Int,
    val serverSynced: Boolean
)
