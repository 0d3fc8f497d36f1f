package com.obmetia.pickupcode.android.data.remote

/**
 * SMS解析響應
 */
data class SMSParseResponse(
    val pickupCodes: List<String>,
    val companies: List<String>,
    val originalText: String,
    val parseTime: String,
    val confidence: Double,
    val isProMember: Boolean,
    val remainingSmsCount: Int
)
