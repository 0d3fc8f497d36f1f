/*
 * Sends a user login record to the server and routes the outcome to onSuccess or onError. The
 * request joins the caller's identity with ApiManager's deviceId, appVersion and
 * currentTimeString. Each outcome (success, server failure, HTTP error, exception) is logged
 * first, then delivered on the main dispatcher through a small helper.
 */
package com.obmetia.pickupcode.android.data.remote

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 用户登录记录
internal suspend fun ApiManager.userLoginRoutine(
    userId: String,
    email: String?,
    fullName: String?,
    onSuccess: (UserLoginResponse) -> Unit,
    onError: (String) -> Unit
) {
    try {
        Log.d("ApiManager", "发送用户登录记录")

        val requestData = UserLoginRequest(
            userId = userId,
            email = email,
            fullName = fullName,
            deviceId = deviceId,
            appVersion = appVersion,
            loginTime = currentTimeString,
            platform = "Android"
        )

        val response = apiService.userLogin(requestData)
        if (response.isSuccessful) {
            val apiResponse = response.body()
            // A true flag with null data still counts as failure.
            if (apiResponse?.success == true && apiResponse.data != null) {
                Log.d("ApiManager", "用户登录记录成功")
                withContext(Dispatchers.Main) {
                    notifyUserLoginSuccess(onSuccess, apiResponse)
                }
            } else {
                val errorMsg = apiResponse?.message ?: "记录登录失败"
                Log.e("ApiManager", errorMsg)
                withContext(Dispatchers.Main) {
                    reportUserLoginFailure(onError, errorMsg)
                }
            }
        } else {
            // Only the status code is reported, so a 500 gives "网络请求失败: 500".
            val errorMsg = "网络请求失败: ${response.code()}"
            Log.e("ApiManager", errorMsg)
            withContext(Dispatchers.Main) {
                reportUserLoginHttpError(onError, errorMsg)
            }
        }

    } catch (e: Exception) {
        // A null exception message shows up as the text null.
        val errorMsg = "网络请求异常: ${e.message}"
        Log.e("ApiManager", errorMsg, e)
        withContext(Dispatchers.Main) {
            reportUserLoginException(onError, errorMsg)
        }
    }
}
