/*
 * Stores a new subscription flag for the current user, then sets WeChatHelper's shared current
 * user on the main thread and refreshes widgets.
 */
package com.obmetia.pickupcode.android.util

import android.util.Log

import com.obmetia.pickupcode.android.data.repository.UserRepository
import com.obmetia.pickupcode.android.domain.model.User

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class UpdateLocalSubscriptionStatus(
    private val repository: UserRepository,
    private val currentUser: User,
    private val isSubscribed: Boolean
) {
    suspend fun run() {
        try {
            repository.updateSubscriptionStatus(currentUser.id, isSubscribed)
            // copy keeps every other field and changes only the subscription flag.
            val updatedUser = currentUser.copy(isSubscribed = isSubscribed)
            withContext(Dispatchers.Main) {
                WeChatHelper._currentUser.value = updatedUser
                Log.d("WeChatHelper", "已更新本地订阅状态: ${updatedUser.id} -> $isSubscribed")
            }
            WeChatHelper.refreshWidgetsForSubscriptionChange()
        } catch (e: Exception) {
            Log.e("WeChatHelper", "更新本地订阅状态失败", e)
        }
    }
}
