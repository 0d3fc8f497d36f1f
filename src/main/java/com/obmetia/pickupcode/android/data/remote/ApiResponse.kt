package com.obmetia.pickupcode.android.data.remote

// 通用的API响应包装类
data class ApiResponse<T>(
    val success: Boolean,
    val message: String? = null,
    val data: T? = null
)
