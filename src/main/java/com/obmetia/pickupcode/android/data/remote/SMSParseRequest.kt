package com.obmetia.pickupcode.android.data.remote

/**
 * SMS解析请求
 */
data class SMSParseRequest(
    val message: String,
    val sender: String? = null
)
