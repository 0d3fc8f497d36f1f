package com.obmetia.pickupcode.android.domain.model

/**
 * 微信登录结果
 */
data class WeChatLoginResult(
    val success: Boolean,
    val user: WeChatUser? = null,
    val message: String = ""
)
