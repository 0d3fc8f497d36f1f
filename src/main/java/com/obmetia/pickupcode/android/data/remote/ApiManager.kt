/*
 * Wraps the backend API calls for login, user lookup, subscriptions, post links, SMS counts and
 * health checks behind one shared instance. Each method moves to Dispatchers.IO, makes one
 * apiService call (most requests carry this device's ID, app version and often a timestamp) and
 * checks the HTTP status and usually the body's success flag and data. Callback methods then call
 * onSuccess or onError on Dispatchers.Main. The other methods return a Result or a nullable body
 * and never switch threads. No state is kept between calls apart from the singleton and its
 * apiService.
 */
package com.obmetia.pickupcode.android.data.remote

import android.content.Context
import android.provider.Settings
import android.util.Log
import com.obmetia.pickupcode.android.domain.model.WeChatUser
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * API Manager Class
 * Provides centralized management of all API calls
 */
class ApiManager(private val context: Context) {
    
    /**
     * Fetched once when the instance is built and reused by every request method below.
     */
    internal val apiService: ApiService = NetworkClient.getApiService()
    
    companion object {
        private const val TAG = "ApiManager"
        
        // Volatile makes the instance written inside the synchronized block visible to threads
        // that read INSTANCE outside it on the fast path.
        @Volatile
        private var INSTANCE: ApiManager? = null
        
        /**
         * Get singleton instance
         */
        fun getInstance(context: Context): ApiManager {
            // Double-checked locking: the unsynchronized read skips the lock once an instance
            // exists, and the second check inside the lock stops two racing threads from each
            // building one.
            return INSTANCE ?: synchronized(this) {
                // Only the application context is kept, so the singleton does not hold an
                // Activity. The first caller's context is used, and contexts passed later are
                // ignored.
                INSTANCE ?: ApiManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    private fun getDeviceId(): String {
        return try {
            // A null ANDROID_ID or any exception falls back to the same "unknown_device" string,
            // so every such device reports one shared ID.
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown_device"
        } catch (e: Exception) {
            Log.w(TAG, "无法获取设备ID", e)
            "unknown_device"
        }
    }

    private fun getAppVersion(): String {
        return try {
            // versionName may be null, and getPackageInfo can throw; both cases report "1.0".
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.0"
        } catch (e: Exception) {
            Log.w(TAG, "无法获取应用版本", e)
            "1.0"
        }
    }

    /**
     * These getters are not cached: each read queries the system again, and currentTimeString
     * gives the moment of that read.
     */
    internal val deviceId: String get() = getDeviceId()
    internal val appVersion: String get() = getAppVersion()
    internal val currentTimeString: String get() = getCurrentTimeString()

    private fun getCurrentTimeString(): String {
        // A new SimpleDateFormat is built on each call, because one instance must not be shared
        // across the IO threads these requests run on. The pattern gives second precision in the
        // device's default locale and time zone.
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
    }

    /**
     * Callback variant of the WeChat code login. onSuccess receives the body's message text, not a
     * data object.
     */
    suspend fun wechatLogin(
        userId: String,
        wechatCode: String,
        onSuccess: (String) -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        withContext(Dispatchers.IO) {
            try {
                // The device ID, version and timestamp are read at request time, so they reflect
                // the moment of this call.
                val response = apiService.wechatCodeLogin(
                    WeChatCodeLoginRequest(userId, getDeviceId(), getAppVersion(), getCurrentTimeString(), wechatCode = wechatCode)
                )
                val body = response.body()
                // Succeeds only when the HTTP status is successful and the body's flag is true. A
                // null message is passed on as an empty string.
                if (response.isSuccessful && body?.success == true) {
                    withContext(Dispatchers.Main) {
                        onSuccess(body.message ?: "")
                    }
                } else {
                    // Only the HTTP code is reported. An HTTP 200 whose body has success false
                    // yields "微信登录失败: 200", so the code alone does not tell the two failure kinds
                    // apart.
                    val errorMessage = "微信登录失败: ${response.code()}"
                    Log.e(TAG, errorMessage)
                    withContext(Dispatchers.Main) {
                        onError(errorMessage)
                    }
                }
            } catch (e: Exception) {
                // Any exception from the call or from parsing ends here. e.message may be null,
                // which puts the text "null" into the error string.
                val errorMessage = "微信登录异常: ${e.message}"
                Log.e(TAG, errorMessage, e)
                withContext(Dispatchers.Main) {
                    onError(errorMessage)
                }
            }
        }
    }


    /**
     * 用微信授权码登录，成功时返回服务器响应（JSON）
     */
    suspend fun wechatLogin(wechatCode: String): Result<String> = withContext(Dispatchers.IO) {
        // Starts as a failure, so the generic "微信登录失败" error is returned unless one of the
        // callbacks below runs before wechatLoginRoutine returns.
        var result: Result<String> = Result.failure(Exception("微信登录失败"))
        // The callbacks only overwrite the local variable; the last one to run decides the
        // returned Result.
        wechatLoginRoutine(
            wechatCode,
            null,
            onSuccess = { result = Result.success(it) },
            onError = { result = Result.failure(Exception(it)) }
        )
        // The Result is read after wechatLoginRoutine returns, so a callback that runs later has
        // no effect on it.
        result
    }

    suspend fun wechatLogin(
        userId: String,
        wechatUserInfo: WeChatUser,
        onSuccess: (WeChatLoginResponse) -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        withContext(Dispatchers.IO) {
            try {
                val response = apiService.wechatLogin(
                    WeChatLoginRequest(userId, getDeviceId(), getAppVersion(), getCurrentTimeString(), wechatUserInfo = wechatUserInfo)
                )
                val body = response.body()
                // Requires the HTTP status to be successful, a non-null data field and a true
                // success flag. The null check lets body.data be passed as non-null.
                if (response.isSuccessful && body?.data != null && body.success) {
                    withContext(Dispatchers.Main) {
                        onSuccess(body.data)
                    }
                } else {
                    val errorMessage = "微信登录失败: ${response.code()}"
                    Log.e(TAG, errorMessage)
                    withContext(Dispatchers.Main) {
                        onError(errorMessage)
                    }
                }
            } catch (e: Exception) {
                val errorMessage = "微信登录异常: ${e.message}"
                Log.e(TAG, errorMessage, e)
                withContext(Dispatchers.Main) {
                    onError(errorMessage)
                }
            }
        }
    }

    /**
     * Looks up a user by the given openid as a path or query value, with no device fields
     * attached.
     */
    suspend fun getUserByWechat(
        openid: String,
        onSuccess: (WeChatUserResponse) -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        withContext(Dispatchers.IO) {
            try {
                // openid is passed through unchanged; an empty value is not rejected here.
                val response = apiService.getUserByWechat(openid)
                val body = response.body()
                if (response.isSuccessful && body?.data != null && body.success) {
                    withContext(Dispatchers.Main) {
                        onSuccess(body.data)
                    }
                } else {
                    val errorMessage = "获取用户信息失败: ${response.code()}"
                    Log.e(TAG, errorMessage)
                    withContext(Dispatchers.Main) {
                        onError(errorMessage)
                    }
                }
            } catch (e: Exception) {
                val errorMessage = "获取用户信息异常: ${e.message}"
                Log.e(TAG, errorMessage, e)
                withContext(Dispatchers.Main) {
                    onError(errorMessage)
                }
            }
        }
    }

    /**
     * email and fullName may be null and are forwarded to the request as they are.
     */
    suspend fun userLogin(
        userId: String,
        email: String? = null,
        fullName: String? = null,
        onSuccess: (UserLoginResponse) -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        withContext(Dispatchers.IO) {
            try {
                val response = apiService.userLogin(
                    UserLoginRequest(userId, email, fullName, getDeviceId(), getAppVersion(), getCurrentTimeString())
                )
                val body = response.body()
                if (response.isSuccessful && body?.data != null && body.success) {
                    withContext(Dispatchers.Main) {
                        onSuccess(body.data)
                    }
                } else {
                    val errorMessage = "用户登录失败: ${response.code()}"
                    Log.e(TAG, errorMessage)
                    withContext(Dispatchers.Main) {
                        onError(errorMessage)
                    }
                }
            } catch (e: Exception) {
                val errorMessage = "用户登录异常: ${e.message}"
                Log.e(TAG, errorMessage, e)
                withContext(Dispatchers.Main) {
                    onError(errorMessage)
                }
            }
        }
    }

    /**
     * Unlike the callback methods, this one succeeds on any successful response whose body carries
     * data and does not check a success flag in the body. Failures come back as Result.failure and nothing
     * is switched to Main.
     */
    suspend fun submitUserPostLink(
        userId: String,
        link: String,
        source: String? = null
    ): Result<UserPostLinkResponse> {
        return withContext(Dispatchers.IO) {
            try {
                val response = apiService.submitUserPostLink(
                    UserPostLinkRequest(userId, link, source, deviceId = getDeviceId(), appVersion = getAppVersion())
                )
                val body = response.body()
                if (response.isSuccessful && body?.data != null) {
                    Result.success(body.data)
                } else {
                    // Unlike the callback methods, this message also carries the HTTP reason
                    // phrase after the code.
                    val errorMessage = "提交链接失败: ${response.code()} ${response.message()}"
                    Log.e(TAG, errorMessage)
                    Result.failure(Exception(errorMessage))
                }
            } catch (e: Exception) {
                Log.e(TAG, "提交链接异常: ${e.message}", e)
                // The caught exception itself is returned, whereas the non-success branch wraps a
                // new Exception built from the message text.
                Result.failure(e)
            }
        }
    }

    /**
     * Callback version of the subscription query. It uses the same success rules as the login
     * callbacks.
     */
    suspend fun getUserSubscription(
        userId: String,
        onSuccess: (UserSubscriptionResponse) -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        withContext(Dispatchers.IO) {
            try {
                val response = apiService.getUserSubscription(userId)
                val body = response.body()
                if (response.isSuccessful && body?.data != null && body.success) {
                    withContext(Dispatchers.Main) {
                        onSuccess(body.data)
                    }
                } else {
                    val errorMessage = "获取订阅信息失败: ${response.code()}"
                    Log.e(TAG, errorMessage)
                    withContext(Dispatchers.Main) {
                        onError(errorMessage)
                    }
                }
            } catch (e: Exception) {
                val errorMessage = "获取订阅信息异常: ${e.message}"
                Log.e(TAG, errorMessage, e)
                withContext(Dispatchers.Main) {
                    onError(errorMessage)
                }
            }
        }
    }

    /**
     * 获取用户订阅信息；失败或异常时返回 null
     */
    suspend fun getUserSubscription(userId: String): UserSubscriptionResponse? = withContext(Dispatchers.IO) {
        try {
            // Only the body is examined: a missing body or a false flag both give null, and the
            // HTTP status is not checked.
            val body = apiService.getUserSubscription(userId).body()
            // Even when success is true, data itself may be null, so a null return does not always
            // mean a failure.
            if (body?.success == true) body.data else null
        } catch (e: Exception) {
            Log.e(TAG, "获取订阅信息异常: ${e.message}", e)
            null
        }
    }

    /**
     * Health check with callbacks. onSuccess receives nothing.
     */
    suspend fun testConnection(
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        withContext(Dispatchers.IO) {
            try {
                Log.d(TAG, "测试网络连接")
                val response = apiService.healthCheck()
                
                // Two levels of failure: an HTTP error gives "服务器无响应: <code>", while a successful
                // response with a missing body or a false flag gives "服务器状态异常".
                if (response.isSuccessful) {
                    if (response.body()?.success == true) {
                        Log.d(TAG, "网络连接测试成功")
                        withContext(Dispatchers.Main) {
                            onSuccess()
                        }
                    } else {
                        val errorMessage = "服务器状态异常"
                        Log.e(TAG, errorMessage)
                        withContext(Dispatchers.Main) {
                            onError(errorMessage)
                        }
                    }
                } else {
                    val errorMessage = "服务器无响应: ${response.code()}"
                    Log.e(TAG, errorMessage)
                    withContext(Dispatchers.Main) {
                        onError(errorMessage)
                    }
                }
            } catch (e: Exception) {
                val errorMessage = "网络连接失败: ${e.message}"
                Log.e(TAG, errorMessage, e)
                withContext(Dispatchers.Main) {
                    onError(errorMessage)
                }
            }
        }
    }

    /**
     * Returns the parsed body for any successful HTTP status, without checking a success flag, so
     * callers must check the body's result themselves. Null means an HTTP error, an exception or
     * an empty body.
     */
    suspend fun consumeSmsCount(userId: String): UserSmsCountConsumeResponse? {
        return withContext(Dispatchers.IO) {
            try {
                val response = apiService.consumeUserSmsCount(UserSmsCountConsumeRequest(userId, getDeviceId(), getAppVersion()))
                if (response.isSuccessful) {
                    response.body()
                } else {
                    Log.e(TAG, "消耗短信次数失败: ${response.code()} ${response.message()}")
                    null
                }
            } catch (e: Exception) {
                Log.e(TAG, "消耗短信次数异常: ${e.message}", e)
                null
            }
        }
    }

    /**
     * A body whose success flag is false is still returned after a warning, so callers must read
     * body.success. Null is returned only for an empty body, an HTTP error or an exception.
     */
    suspend fun fetchSmsUsage(userId: String): UserSmsCountQueryResponse? {
        return withContext(Dispatchers.IO) {
            try {
                val response = apiService.getUserSmsCount(userId)
                if (response.isSuccessful) {
                    val body = response.body()
                    // An empty body on a successful status is logged as an error and treated like
                    // an HTTP failure.
                    if (body == null) {
                        Log.e(TAG, "查询短信次数失败: 响应体为空")
                        null
                    } else {
                        if (!body.success) {
                            Log.w(TAG, "查询短信次数返回失败: ${body.message}")
                        }
                        body
                    }
                } else {
                    Log.e(TAG, "查询短信次数失败: ${response.code()} ${response.message()}")
                    null
                }
            } catch (e: Exception) {
                Log.e(TAG, "查询短信次数异常: ${e.message}", e)
                null
            }
        }
    }
    
}
