/*
 * Login request body that sends the WeChat user's profile as a WeChatUser.
 */
package com.obmetia.pickupcode.android.data.remote

import com.obmetia.pickupcode.android.domain.model.WeChatUser

/**
 * Unlike the code-based request, userId is required here; platform defaults to Android.
 */
data class WeChatLoginRequest(
    val userId: String,
    val deviceId: String,
    val appVersion: String,
    val loginTime: String,
    val platform: String = "Android",
    val wechatUserInfo: WeChatUser
)
