package com.obmetia.pickupcode.android.presentation.viewmodel

/**
 * 支付宝订单数据
 */
data class AlipayOrderData(
    val orderInfo: String,
    val orderId: String,
    val userId: String
)
