package com.obmetia.pickupcode.android.data.remote

// 用戶登入響應
data class UserLoginResponse(
    val loginEventId: Long,
    val userUpdated: Boolean
)
