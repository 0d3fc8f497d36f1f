package com.obmetia.pickupcode.android.data.remote

// 消耗一次 SMS 次數響應
data class UserSmsCountConsumeResponse(
    val success: Boolean,
    val message: String? = null,
    val remainingSmsCount: Int? = null,
    val error: String? = null
)
