/*
 * Login request body that sends a WeChat authorization code instead of profile data.
 */
package com.obmetia.pickupcode.android.data.remote

/**
 * userId may be null; platform defaults to Android.
 */
data class WeChatCodeLoginRequest(
    val userId: String?,
    val deviceId: String,
    val appVersion: String,
    val loginTime: String,
    val platform: String = "Android",
    val wechatCode: String
)
