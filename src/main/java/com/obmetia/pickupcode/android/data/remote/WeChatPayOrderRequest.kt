/*
 * Order request with user, product type and price; device and app version may be null.
 */
package com.obmetia.pickupcode.android.data.remote

data class WeChatPayOrderRequest(
    val userId: String,
    val productType: String,
    val price: Double,
    val deviceId: String?,
    val appVersion: String?
)
