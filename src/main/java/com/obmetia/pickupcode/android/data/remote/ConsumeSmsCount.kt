/*
 * Asks the server to consume the user's SMS count, sending the ApiManager's deviceId and
 * appVersion, and returns the parsed reply. Null means no usable reply; a non-null reply can still
 * be a refusal.
 */
package com.obmetia.pickupcode.android.data.remote

/**
 * 消费短信次数
 * 返回消费结果，包含剩余次数
 */
suspend fun ApiManager.consumeSmsCount(userId: String): UserSmsCountConsumeResponse? {
    return try {
        val request = UserSmsCountConsumeRequest(
            userId = userId,
            deviceId = deviceId,
            appVersion = appVersion
        )
        val response = apiService.consumeUserSmsCount(request)
        
        if (response.isSuccessful) {
            val body = response.body()
            if (body == null) {
                android.util.Log.e("ApiManager", "消费短信次数失败: 响应体为空")
                return null
            }
            
            // Both branches return body, so callers must check body.success; it only changes the
            // log level here.
            if (body.success) {
                android.util.Log.d("ApiManager", "消费短信次数成功，用户 $userId 剩余: ${body.remainingSmsCount}")
                body
            } else {
                android.util.Log.w("ApiManager", "消费短信次数返回失败: ${body.message}")
                body
            }
        } else {
            android.util.Log.e("ApiManager", "消费短信次数失败: ${response.code()} ${response.message()}")
            null
        }
    } catch (e: Exception) {
        android.util.Log.e("ApiManager", "消费短信次数异常: ${e.message}", e)
        null
    }
}
