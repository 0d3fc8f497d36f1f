/*
 * Looks up a user by WeChat openid and reports the result through onSuccess or onError, each
 * called on the main dispatcher. The request runs in the caller's coroutine context, and a success
 * with no data goes to onError.
 */
package com.obmetia.pickupcode.android.data.remote

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 根据微信openid获取用户信息
 */
suspend fun ApiManager.getUserByWechat(
    openid: String,
    onSuccess: (WeChatUserResponse) -> Unit,
    onError: (String) -> Unit
) {
    try {
        Log.d("ApiManager", "查询微信用户信息: $openid")
        
        val response = apiService.getUserByWechat(openid)
        
        if (response.isSuccessful) {
            val body = response.body()
            // A successful envelope with null data fails here, using the server message or a
            // default text.
            if (body?.success == true && body.data != null) {
                Log.d("ApiManager", "获取微信用户信息成功")
                withContext(Dispatchers.Main) {
                    onSuccess(body.data)
                }
            } else {
                val errorMsg = body?.message ?: "未找到用户信息"
                Log.w("ApiManager", "获取微信用户信息失败: $errorMsg")
                withContext(Dispatchers.Main) {
                    onError(errorMsg)
                }
            }
        } else {
            val errorMsg = "网络请求失败: ${response.code()}"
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
