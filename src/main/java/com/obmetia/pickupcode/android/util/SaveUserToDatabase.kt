/*
 * Saves a user who signed in through WeChat into the local repository and publishes the result
 * through WeChatHelper's shared current-user and login-state holders. run builds a User from the
 * constructor values, opens a session, logs the user in and reads the stored user back. A missing
 * repository or any thrown exception becomes a failed login result.
 */
package com.obmetia.pickupcode.android.util

import android.util.Log

import com.obmetia.pickupcode.android.data.repository.UserRepositoryImpl
import com.obmetia.pickupcode.android.domain.model.User
import com.obmetia.pickupcode.android.domain.model.WeChatLoginResult
import com.obmetia.pickupcode.android.domain.model.WeChatUser

internal class SaveUserToDatabase(
    private val userId: String,
    private val weChatUser: WeChatUser,
    private val isSubscribed: Boolean,
    private val serverDatabaseId: Long?
) {
    suspend fun run() {
        try {
            val repository = WeChatHelper.userRepository
            // Without a repository nothing is saved and a failed login state is published instead.
            if (repository == null) {
                Log.e("WeChatHelper", "用户仓库未初始化")
                reportLoginFailure("系统错误：用户仓库未初始化，请重启应用")
                return
            }
            val user = User.fromWeChatUser(userId, weChatUser, isSubscribed, serverDatabaseId)
            // Session handling lives on the concrete repository implementation
            (repository as UserRepositoryImpl).createUserSession(userId).let { session ->
                repository.loginUser(user, session)
            }
            // Prefers the user as the repository reads it back after login, but falls back to the
            // freshly built one, so the current user is always set on success.
            val savedUser = repository.getCurrentLoggedInUser()
            if (savedUser != null) {
                WeChatHelper._currentUser.value = savedUser
            } else {
                WeChatHelper._currentUser.value = user
            }
            WeChatHelper._loginState.value = WeChatLoginResult(true, weChatUser, "登录成功")
            Log.d("WeChatHelper", "用户保存到数据库成功: ${user.nickname}")
        } catch (e: Exception) {
            Log.e("WeChatHelper", "保存用户到数据库失败", e)
            reportLoginFailure("登录成功但保存用户信息失败，请重试")
        }
    }

    private fun reportLoginFailure(message: String) {
        WeChatHelper._loginState.value = WeChatLoginResult(false, message = message)
    }
}
