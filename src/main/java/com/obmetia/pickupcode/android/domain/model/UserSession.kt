package com.obmetia.pickupcode.android.domain.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 用户会话信息
 */
@Entity(tableName = "user_sessions")
data class UserSession(
    @PrimaryKey val userId: String, // 用户ID
    val accessToken: String? = null, // 访问令牌
    val refreshToken: String? = null, // 刷新令牌
    val tokenExpireTime: Long = 0, // 令牌过期时间戳
    val isActive: Boolean = true, // 会话是否激活
    val deviceId: String, // 设备ID
    val appVersion: String, // 应用版本
    val loginTime: Long, // 登录时间戳
    val lastActiveTime: Long // 最后活跃时间戳
)
