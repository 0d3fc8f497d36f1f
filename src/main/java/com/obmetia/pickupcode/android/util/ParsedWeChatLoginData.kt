package com.obmetia.pickupcode.android.util

import com.obmetia.pickupcode.android.domain.model.WeChatUser

/**
 * 微信登录信息解析结果
 */
internal data class ParsedWeChatLoginData(
    val userId: String,           // 用户唯一标识符
    val weChatUser: WeChatUser,   // 微信用户基本信息
    val isSubscribed: Boolean,    // 订阅状态
    val serverDatabaseId: Long?   // 服务器数据库ID
)
