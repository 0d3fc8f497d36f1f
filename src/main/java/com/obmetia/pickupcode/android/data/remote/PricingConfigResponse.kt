package com.obmetia.pickupcode.android.data.remote

/**
 * 价格配置响应
 */
data class PricingConfigResponse(
    val monthlyPrice: Double,
    val yearlyPrice: Double,
    val lifetimePrice: Double
)
