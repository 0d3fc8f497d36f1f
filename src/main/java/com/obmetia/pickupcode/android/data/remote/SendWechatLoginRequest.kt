/*
 * Sends a WeChat login to the server, filling device, version and time from the manager. It
 * reports the outcome through one of two callbacks, each invoked on the main dispatcher. It must
 * be called from a coroutine, and the network call runs on the caller's dispatcher.
 */
package com.obmetia.pickupcode.android.data.remote

import android.util.Log
import com.obmetia.pickupcode.android.domain.model.WeChatUser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendWechatLoginRequest(
    userId: String,
    manager: ApiManager,
    wechatUserInfo: WeChatUser,
    onSuccess: (WeChatLoginResponse) -> Unit,
    onError: (String) -> Unit
) {
    // Exceptions from building or sending the request are turned into onError messages rather than
    // propagated.
    try {
        Log.d("ApiManager", "开始微信登录请求（兼容模式）")
        
        val requestData = WeChatLoginRequest(
            userId = userId,
            deviceId = manager.deviceId,
            appVersion = manager.appVersion,
            loginTime = manager.currentTimeString,
            platform = "Android",
            wechatUserInfo = wechatUserInfo
        )
        
        Log.d("ApiManager", "微信登录请求数据: $requestData")
        
        val response = manager.apiService.wechatLogin(requestData)
        
        if (response.isSuccessful) {
            val apiResponse = response.body()
            // An HTTP 2xx alone is not success: the body must also carry success=true and non-null
            // data. Otherwise the server message, or a generic text, goes to onError.
            if (apiResponse?.success == true && apiResponse.data != null) {
                Log.d("ApiManager", "微信登录成功: ${apiResponse.data}")
                withContext(Dispatchers.Main) {
                    onSuccess(apiResponse.data)
                }
            } else {
                val errorMsg = apiResponse?.message ?: "服务器返回错误"
                Log.e("ApiManager", "微信登录失败: $errorMsg")
                withContext(Dispatchers.Main) {
                    onError(errorMsg)
                }
            }
        } else {
            val errorMsg = "网络请求失败: ${response.code()} ${response.message()}"
            Log.e("ApiManager", errorMsg)
            withContext(Dispatchers.Main) {
                onError(errorMsg)
            }
        }
    } catch (e: Exception) {
        val errorMsg = "网络请求异常: ${e.message}"
        Log.e("ApiManager", errorMsg, e)
        withContext(Dispatchers.Main) {
            onError(errorMsg)
        }
    }
}
