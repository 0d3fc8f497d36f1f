package com.obmetia.pickupcode.android.data.remote

// 消耗一次 SMS 次數請求
data class UserSmsCountConsumeRequest(
    val userId: String,
    val deviceId: String?,
    val appVersion: String?
)
