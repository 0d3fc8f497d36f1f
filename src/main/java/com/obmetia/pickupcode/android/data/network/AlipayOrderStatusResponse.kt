package com.obmetia.pickupcode.android.data.network

/**
 * 支付宝订单状态响应
 */
data class AlipayOrderStatusResponse(
    val success: Boolean,
    val orderId: String,
    val status: String,
    val productType: String,
    val price: Double,
    val createdAt: String,
    val paidAt: String?
)
