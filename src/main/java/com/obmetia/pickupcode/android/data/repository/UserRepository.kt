package com.obmetia.pickupcode.android.data.repository

import com.obmetia.pickupcode.android.domain.model.User
import com.obmetia.pickupcode.android.domain.model.UserSession
import com.obmetia.pickupcode.android.domain.model.WeChatUser

import kotlinx.coroutines.flow.Flow

/**
 * 用户数据仓库接口
 */
interface UserRepository {
    
    /**
     * 获取当前登录用户
     */
    suspend fun getCurrentLoggedInUser(): User?
    
    /**
     * 获取当前登录用户的 Flow
     */
    fun getCurrentLoggedInUserFlow(): Flow<User?>
    
    /**
     * 根据用户ID获取用户
     */
    suspend fun getUserById(userId: String): User?
    
    /**
     * 根据用户ID获取用户的 Flow
     */
    fun getUserByIdFlow(userId: String): Flow<User?>
    
    /**
     * 根据微信openid获取用户
     */
    suspend fun getUserByOpenid(openid: String): User?
    
    /**
     * 保存用户信息
     */
    suspend fun saveUser(user: User)
    
    /**
     * 更新用户信息
     */
    suspend fun updateUser(user: User)
    
    /**
     * 更新用户资料
     */
    suspend fun updateUserProfile(userId: String, nickname: String, headimgurl: String)
    
    /**
     * 更新最后登录时间
     */
    suspend fun updateLastLoginTime(userId: String)
    
    /**
     * 更新最后活跃时间
     */
    suspend fun updateLastActiveTime(userId: String)
    
    /**
     * 更新微信订阅状态
     */
    suspend fun updateSubscriptionStatus(userId: String, isSubscribed: Boolean)
    
    /**
     * 用户登录（保存用户和会话）
     */
    suspend fun loginUser(user: User, session: UserSession)
    
    /**
     * 退出登录
     */
    suspend fun logoutUser(userId: String)
    
    /**
     * 退出当前登录用户
     */
    suspend fun logoutCurrentUser()
    
    /**
     * 通过微信openid查找用户
     * @return 如果找到返回User，否则返回null
     */
    suspend fun findUserByWeChatOpenid(openid: String): User?
    
    /**
     * 保存或更新微信用户
     * @param id 微信openid
     * @param weChatUser 微信用户信息
     * @param isSubscribed 是否订阅消息
     */
    suspend fun saveWeChatUser(id: String, weChatUser: WeChatUser, isSubscribed: Boolean = false): User


    
    /**
     * 删除用户
     */
    suspend fun deleteUser(userId: String)
    
    /**
     * 获取当前激活的会话
     */
    suspend fun getActiveSession(userId: String): UserSession?
    
    /**
     * 获取当前激活的会话 Flow
     */
    fun getActiveSessionFlow(userId: String): Flow<UserSession?>
    
    /**
     * 保存会话
     */
    suspend fun saveSession(session: UserSession)
    
    /**
     * 更新会话
     */
    suspend fun updateSession(session: UserSession)
    
    /**
     * 停用所有会话
     */
    suspend fun deactivateAllSessions()
    
    /**
     * 停用指定用户所有会话
     */
    suspend fun deactivateUserSessions(userId: String)
    
    /**
     * 清理过期会话
     */
    suspend fun cleanupExpiredSessions()
    
    /**
     * 检查是否有用户登录
     */
    suspend fun isUserLoggedIn(): Boolean
    
    /**
     * 清除所有用户数据
     */
    suspend fun clearAllUserData()
}
