package com.obmetia.pickupcode.android.data.remote

// 提交貼文鏈接請求
data class UserPostLinkRequest(
    val userId: String,
    val link: String,
    val source: String? = null,
    val platform: String = "Android",
    val deviceId: String? = null,
    val appVersion: String? = null
)
