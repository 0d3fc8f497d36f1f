package com.obmetia.pickupcode.android.data.network

/**
 * 支付宝订单响应
 */
data class AlipayOrderResponse(
    val success: Boolean,
    val orderInfo: String,
    val orderId: String,
    val message: String
)
