package com.obmetia.pickupcode.android.data.remote

// 用戶登入請求
data class UserLoginRequest(
    val userId: String,
    val email: String? = null,
    val fullName: String? = null,
    val deviceId: String,
    val appVersion: String,
    val loginTime: String,
    val platform: String = "Android"
)
