/*
 * Exchanges a WeChat authorization code for a server login and reports the result through string
 * callbacks. The request joins the code and optional userId with ApiManager's deviceId, appVersion
 * and currentTimeString. On success the response becomes JSON for onSuccess. Failures, HTTP errors
 * and exceptions each build a message for onError. Every callback runs on the main dispatcher.
 */
package com.obmetia.pickupcode.android.data.remote

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 微信登录
 */
suspend fun ApiManager.wechatLoginRoutine(
    wechatCode: String,
    userId: String?,
    onSuccess: (String) -> Unit,
    onError: (String) -> Unit
) {
    try {
        // 授权码属于敏感信息，不写入日志
        Log.d("ApiManager", "开始微信登录请求")

        val requestData = WeChatCodeLoginRequest(
            userId = userId,
            deviceId = deviceId,
            appVersion = appVersion,
            loginTime = currentTimeString,
            platform = "Android",
            wechatCode = wechatCode
        )

        val response = apiService.wechatCodeLogin(request = requestData)

        if (response.isSuccessful) {
            val apiResponse = response.body()
            // Success needs both the flag and non-null data.
            if (apiResponse?.success == true && apiResponse.data != null) {
                Log.d("ApiManager", "微信登录成功: ${apiResponse.data}")
                withContext(Dispatchers.Main) {
                    // onSuccess gets the whole envelope as JSON, not just data.
                    notifyWechatLoginSuccess(apiResponse, onSuccess)
                }
            } else {
                val errorMsg = apiResponse?.message ?: "服务器返回错误"
                Log.e("ApiManager", "微信登录失败: $errorMsg")
                withContext(Dispatchers.Main) {
                    reportWechatLoginFailure(onError, errorMsg)
                }
            }
        } else {
            // Unlike the user login path, this message adds the reason phrase after the code.
            val errorMsg = "网络请求失败: ${response.code()} ${response.message()}"
            Log.e("ApiManager", errorMsg)
            withContext(Dispatchers.Main) {
                reportWechatLoginHttpError(onError, errorMsg)
            }
        }

    } catch (e: Exception) {
        // Any exception from sending or parsing lands here.
        val errorMsg = "网络请求异常: ${e.message}"
        Log.e("ApiManager", errorMsg, e)
        withContext(Dispatchers.Main) {
            reportWechatLoginException(onError, errorMsg)
        }
    }
}
