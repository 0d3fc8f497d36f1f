/*
 * Wraps UserDao behind the UserRepository contract, adding log lines and a fixed error policy
 * around the DAO calls. Lookups return null on failure, and field-level updates such as login
 * time, subscription, profile, activity time and session deactivation log and swallow errors.
 * Whole-object saves and updates, deletes, login, logout and the full data wipe log and then
 * rethrow. Flow methods return the DAO flows unchanged. Composite operations call this class's own
 * methods rather than the DAO, so they inherit those methods' error handling. createUserSession
 * builds an unsaved session stamped with the device id and app version read through the Context.
 */
package com.obmetia.pickupcode.android.data.repository

import android.content.Context
import android.provider.Settings
import android.util.Log

import com.obmetia.pickupcode.android.data.local.UserDao
import com.obmetia.pickupcode.android.domain.model.User
import com.obmetia.pickupcode.android.domain.model.UserSession
import com.obmetia.pickupcode.android.domain.model.WeChatUser

import java.util.UUID

import kotlinx.coroutines.flow.Flow

/**
 * 用户数据仓库实现类
 * 提供用户管理和会话管理的统一接口实现
 */
class UserRepositoryImpl(
    private val userDao: UserDao,
    private val context: Context
) : UserRepository {

    companion object {
        private const val TAG = "UserRepositoryImpl"
        /**
         * The Int part 30*24*60*60 is 2,592,000, which fits in an Int; multiplying by 1000L makes
         * the result a Long of 2,592,000,000 ms, so nothing overflows.
         */
        private const val TOKEN_EXPIRE_DURATION = 30 * 24 * 60 * 60 * 1000L // 30天
    }

    // ===== 用户管理操作实现 =====
    
    override suspend fun getUserById(userId: String): User? {
        // A DAO exception becomes null, so callers cannot tell a failed query from a user that
        // does not exist.
        return try {
            userDao.getUserById(userId)
        } catch (e: Exception) {
            Log.e(TAG, "获取用户失败: $userId", e)
            null
        }
    }

    override suspend fun getUserByOpenid(openid: String): User? {
        return try {
            userDao.getUserByOpenid(openid)
        } catch (e: Exception) {
            Log.e(TAG, "通过openid获取用户失败: $openid", e)
            null
        }
    }

    /**
     * Not wrapped in try/catch: errors from the DAO flow reach whoever collects it.
     */
    override fun getUserByIdFlow(userId: String): Flow<User?> {
        return userDao.getUserByIdFlow(userId)
    }

    override suspend fun saveUser(user: User) {
        try {
            userDao.insertUser(user)
            Log.d(TAG, "用户保存成功: ${user.id}")
        } catch (e: Exception) {
            Log.e(TAG, "保存用户失败: ${user.id}", e)
            // Rethrown after logging, so saveWeChatUser and other callers see the failure, unlike
            // the swallowed field updates below.
            throw e
        }
    }

    override suspend fun updateUser(user: User) {
        try {
            userDao.updateUser(user)
            Log.d(TAG, "用户更新成功: ${user.id}")
        } catch (e: Exception) {
            Log.e(TAG, "更新用户失败: ${user.id}", e)
            throw e
        }
    }

    override suspend fun updateLastLoginTime(userId: String) {
        try {
            val currentTime = System.currentTimeMillis()
            // The same instant is passed for both time parameters, so the two stored values always
            // match.
            userDao.updateLastLoginTime(userId, currentTime, currentTime)
            Log.d(TAG, "更新最后登录时间成功: $userId")
        } catch (e: Exception) {
            // Failure is only logged; the caller gets no signal that the login time was not
            // written.
            Log.e(TAG, "更新最后登录时间失败: $userId", e)
        }
    }

    override suspend fun updateSubscriptionStatus(userId: String, isSubscribed: Boolean) {
        try {
            val currentTime = System.currentTimeMillis()
            userDao.updateSubscriptionStatus(userId, isSubscribed, currentTime)
            Log.d(TAG, "更新订阅状态成功: $userId, $isSubscribed")
        } catch (e: Exception) {
            Log.e(TAG, "更新订阅状态失败: $userId", e)
        }
    }

    override suspend fun updateUserProfile(userId: String, nickname: String, headimgurl: String) {
        try {
            val currentTime = System.currentTimeMillis()
            userDao.updateUserProfile(userId, nickname, headimgurl, currentTime)
            Log.d(TAG, "更新用户资料成功: $userId")
        } catch (e: Exception) {
            Log.e(TAG, "更新用户资料失败: $userId", e)
        }
    }

    override suspend fun deleteUser(userId: String) {
        try {
            userDao.deleteUser(userId)
            Log.d(TAG, "删除用户成功: $userId")
        } catch (e: Exception) {
            Log.e(TAG, "删除用户失败: $userId", e)
            throw e
        }
    }

    // ===== 会话管理操作实现 =====

    override suspend fun getActiveSession(userId: String): UserSession? {
        // Same policy as getUserById: any DAO error turns into a null session.
        return try {
            userDao.getActiveSession(userId)
        } catch (e: Exception) {
            Log.e(TAG, "获取活跃会话失败: $userId", e)
            null
        }
    }

    override fun getActiveSessionFlow(userId: String): Flow<UserSession?> {
        return userDao.getActiveSessionFlow(userId)
    }

    override suspend fun saveSession(session: UserSession) {
        try {
            userDao.insertSession(session)
            Log.d(TAG, "会话保存成功: ${session.userId}")
        } catch (e: Exception) {
            Log.e(TAG, "保存会话失败: ${session.userId}", e)
            // Rethrows so a session that was not stored is never treated as saved.
            throw e
        }
    }

    override suspend fun updateSession(session: UserSession) {
        try {
            userDao.updateSession(session)
            Log.d(TAG, "会话更新成功: ${session.userId}")
        } catch (e: Exception) {
            Log.e(TAG, "更新会话失败: ${session.userId}", e)
            throw e
        }
    }

    override suspend fun updateLastActiveTime(userId: String) {
        try {
            val currentTime = System.currentTimeMillis()
            userDao.updateLastActiveTime(userId, currentTime)
            Log.d(TAG, "更新最后活跃时间成功: $userId")
        } catch (e: Exception) {
            Log.e(TAG, "更新最后活跃时间失败: $userId", e)
        }
    }

    /**
     * Errors are swallowed, so sessions may stay active after this returns normally.
     */
    override suspend fun deactivateUserSessions(userId: String) {
        try {
            userDao.deactivateUserSessions(userId)
            Log.d(TAG, "停用用户会话成功: $userId")
        } catch (e: Exception) {
            Log.e(TAG, "停用用户会话失败: $userId", e)
        }
    }

    override suspend fun deactivateAllSessions() {
        try {
            userDao.deactivateAllSessions()
            Log.d(TAG, "停用所有会话成功")
        } catch (e: Exception) {
            Log.e(TAG, "停用所有会话失败", e)
        }
    }

    override suspend fun cleanupExpiredSessions() {
        try {
            val currentTime = System.currentTimeMillis()
            // The current time is handed to the DAO as the reference point; which sessions count
            // as expired is decided there.
            userDao.cleanupExpiredSessions(currentTime)
            Log.d(TAG, "清理过期会话成功")
        } catch (e: Exception) {
            Log.e(TAG, "清理过期会话失败", e)
        }
    }

    // ===== 认证相关操作实现 =====

    override suspend fun getCurrentLoggedInUser(): User? {
        return try {
            userDao.getCurrentLoggedInUser()
        } catch (e: Exception) {
            Log.e(TAG, "获取当前登录用户失败", e)
            null
        }
    }

    override fun getCurrentLoggedInUserFlow(): Flow<User?> {
        return userDao.getCurrentLoggedInUserFlow()
    }

    override suspend fun isUserLoggedIn(): Boolean {
        // Because getCurrentLoggedInUser returns null on any error, a database failure reads as
        // "not logged in" here.
        return getCurrentLoggedInUser() != null
    }

    override suspend fun loginUser(user: User, session: UserSession) {
        try {
            // User and session go to the DAO in one call; any failure is logged and rethrown to
            // the login flow.
            userDao.loginUser(user, session)
            Log.d(TAG, "用户登录成功: ${user.id}")
        } catch (e: Exception) {
            Log.e(TAG, "用户登录失败: ${user.id}", e)
            throw e
        }
    }

    override suspend fun logoutUser(userId: String) {
        try {
            userDao.logoutUser(userId)
            Log.d(TAG, "用户登出成功: $userId")
        } catch (e: Exception) {
            Log.e(TAG, "用户登出失败: $userId", e)
            throw e
        }
    }

    override suspend fun logoutCurrentUser() {
        try {
            // The lookup swallows its own errors, so a failed lookup makes this a silent no-op;
            // only exceptions from logoutUser reach the catch below, where they are logged a
            // second time and rethrown.
            val currentUser = getCurrentLoggedInUser()
            if (currentUser != null) {
                logoutUser(currentUser.id)
            }
        } catch (e: Exception) {
            Log.e(TAG, "当前用户登出失败", e)
            throw e
        }
    }

    // ===== 微信用户相关操作实现 =====

    override suspend fun saveWeChatUser(
        id: String,
        weChatUser: WeChatUser,
        isSubscribed: Boolean
    ): User {
        // The id comes from the caller, not from WeChat data. saveUser rethrows, so the user is
        // returned only after a successful insert.
        val user = User.fromWeChatUser(id, weChatUser, isSubscribed)
        saveUser(user)
        return user
    }

    override suspend fun findUserByWeChatOpenid(openid: String): User? {
        // Delegates to getUserByOpenid, so errors again come back as null.
        return getUserByOpenid(openid)
    }

    // ===== 维护操作实现 =====

    override suspend fun clearAllUserData() {
        try {
            // Rethrown so callers do not assume the data was wiped when it was not.
            userDao.clearAllUserData()
            Log.d(TAG, "清理所有用户数据成功")
        } catch (e: Exception) {
            Log.e(TAG, "清理所有用户数据失败", e)
            throw e
        }
    }

    // ===== 辅助方法 =====

    /**
     * 创建新的用户会话
     */
    fun createUserSession(
        userId: String,
        accessToken: String? = null,
        refreshToken: String? = null
    ): UserSession {
        // One timestamp feeds expiry, login and last-active, so a new session has loginTime ==
        // lastActiveTime and expires exactly TOKEN_EXPIRE_DURATION later. The session is only built
        // here; the caller must persist it, for example through loginUser.
        val currentTime = System.currentTimeMillis()
        return UserSession(
            userId = userId,
            accessToken = accessToken,
            refreshToken = refreshToken,
            tokenExpireTime = currentTime + TOKEN_EXPIRE_DURATION,
            isActive = true,
            deviceId = getDeviceId(),
            appVersion = getAppVersion(),
            loginTime = currentTime,
            lastActiveTime = currentTime
        )
    }

    /**
     * 获取设备ID
     */
    private fun getDeviceId(): String {
        return try {
            // ANDROID_ID is read from secure settings; if it is null or the read throws, a fresh
            // random UUID is used, so in that case each call yields a different device id.
            Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            ) ?: UUID.randomUUID().toString()
        } catch (e: Exception) {
            UUID.randomUUID().toString()
        }
    }

    /**
     * 获取应用版本号
     */
    private fun getAppVersion(): String {
        return try {
            // Flags 0 asks for basic package info only; a null versionName or any exception such
            // as a missing package falls back to "1.0".
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.versionName ?: "1.0"
        } catch (e: Exception) {
            "1.0"
        }
    }
}
