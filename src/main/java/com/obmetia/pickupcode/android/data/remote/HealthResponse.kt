package com.obmetia.pickupcode.android.data.remote

/**
 * 健康检查响应
 */
data class HealthResponse(
    val success: Boolean
)
