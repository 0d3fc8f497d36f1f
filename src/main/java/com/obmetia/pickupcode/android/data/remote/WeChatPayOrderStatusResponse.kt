/*
 * Reports an order's status, product and price; paidAt and transactionId may be null.
 */
package com.obmetia.pickupcode.android.data.remote

data class WeChatPayOrderStatusResponse(
    val orderNo: String,
    val status: String,
    val productType: String,
    val price: Double,
    val createdAt: String,
    val paidAt: String?,
    val transactionId: String?
)
