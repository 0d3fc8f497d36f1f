package com.obmetia.pickupcode.android.domain.model

/**
 * 待验证的支付宝订单信息
 */
data class PendingAlipayOrder(
    val orderId: String,
    val productType: String,
    val userId: String,
    val alipayResult: String? = null,
    val createdAt: Long = System.currentTimeMillis()
)
