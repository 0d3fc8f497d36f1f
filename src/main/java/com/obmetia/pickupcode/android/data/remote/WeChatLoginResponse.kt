package com.obmetia.pickupcode.android.data.remote

import com.obmetia.pickupcode.android.domain.model.WeChatUser

// ---------- WeChat Auth ----------
data class WeChatLoginResponse(
    val userId: String,
    val isNewUser: Boolean,
    val loginCount: Int,
    val wechatUserInfo: WeChatUser? = null,
    val isSubscribed: Boolean = false,
    val databaseId: Long? = null
)
