package com.obmetia.pickupcode.android.data.network

// 支付宝支付验证响应
data class AlipayVerifyResponse(
    val success: Boolean,
    val subscriptionType: String,
    val expiryDate: String?,
    val message: String
)
