/*
 * Holds three plan prices plus a timestamp that defaults to construction time in milliseconds.
 */
package com.obmetia.pickupcode.android.domain.model

data class PricingConfig(
    val monthlyPrice: Double = 0.01,
    val yearlyPrice: Double = 0.02,
    val lifetimePrice: Double = 0.03,
    val lastUpdateTime: Long = System.currentTimeMillis()
)
