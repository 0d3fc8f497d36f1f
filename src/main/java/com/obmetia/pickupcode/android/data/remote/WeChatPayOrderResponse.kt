/*
 * Returns the order number along with the nested WeChat payment parameters.
 */
package com.obmetia.pickupcode.android.data.remote

data class WeChatPayOrderResponse(
    val orderNo: String,
    val paymentParams: WeChatPaymentParamsResponse
)
