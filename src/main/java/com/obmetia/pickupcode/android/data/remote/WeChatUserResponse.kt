/*
 * User login record; wechatUserInfo is required here, while lastLoginDate may be null.
 */
package com.obmetia.pickupcode.android.data.remote

import com.obmetia.pickupcode.android.domain.model.WeChatUser

data class WeChatUserResponse(
    val userId: String,
    val loginType: String,
    val loginCount: Int,
    val lastLoginDate: String?,
    val wechatUserInfo: WeChatUser
)
