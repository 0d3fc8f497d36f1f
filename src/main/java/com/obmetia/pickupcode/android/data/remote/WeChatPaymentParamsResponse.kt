/*
 * Holds signed WeChat payment parameters; signType defaults to MD5 when the constructor omits it.
 */
package com.obmetia.pickupcode.android.data.remote

data class WeChatPaymentParamsResponse(
    val appId: String,
    val partnerId: String,
    val prepayId: String,
    val nonceStr: String,
    val timeStamp: String,
    val packageValue: String,
    val sign: String,
    val signType: String = "MD5"
)
