/*
 * Combines the WeChat open SDK and the local user store into one process-wide login state.
 * initWXAPI must run first. It builds the SDK handle, the ApiManager and the user repository. It
 * then starts a background collector that copies the repository's logged-in user into currentUser
 * and creates a local anonymous user with a session when none is logged in. For a WeChat login,
 * sendWXLoginRequest asks WeChat for authorization, and the returned code is passed to
 * handleWeChatLoginSuccess. That method posts the code to the server, parses the JSON reply,
 * publishes loginState and saves the user on an IO coroutine. logout and the subscription helpers
 * change stored users and refresh all widgets.
 */
package com.obmetia.pickupcode.android.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.core.content.ContextCompat
import com.obmetia.pickupcode.android.data.local.DatabaseSingleton
import com.obmetia.pickupcode.android.data.local.SettingsRepository
import com.obmetia.pickupcode.android.data.remote.ApiManager
import com.obmetia.pickupcode.android.data.repository.UserRepository
import com.obmetia.pickupcode.android.data.repository.UserRepositoryImpl
import com.obmetia.pickupcode.android.domain.model.User
import com.obmetia.pickupcode.android.domain.model.WeChatLoginResult
import com.obmetia.pickupcode.android.domain.model.WeChatUser
import com.obmetia.pickupcode.android.widget.AllWidgetUpdateHelperOptimized
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/**
 * 微信API管理器
 *
 * 负责微信SDK的初始化、登录判断、OAuth授权和用户绑定管理
 */
object WeChatHelper {
    private const val TAG = "WeChatHelper"

    // 微信AppID
    private const val APP_ID = "YOUR_WECHAT_APP_ID"

    /**
     * SDK handle that stays null until initWXAPI runs; every SDK call goes through ?., so a
     * missing handle yields false instead of an exception.
     */
    private var api: IWXAPI? = null
    /**
     * Set by initDatabase and reset to null when that fails; because it is a mutable internal var,
     * readers copy it into a local before using it.
     */
    internal var userRepository: UserRepository? = null
    /**
     * Application context saved before initDatabase runs, so the repository retry, anonymous-user
     * creation and widget refresh can all work without an Activity.
     */
    private var appContext: Context? = null
    /**
     * Assigned only in initWXAPI; reading it earlier throws UninitializedPropertyAccessException,
     * which the catch in processWeChatLogin turns into a failed loginState.
     */
    private lateinit var apiManager: ApiManager

    // 登录结果StateFlow
    internal val _loginState = MutableStateFlow<WeChatLoginResult?>(null)
    /**
     * Result of the latest login attempt; null means no attempt yet, or that logout or
     * clearLoginState reset it.
     */
    val loginState: StateFlow<WeChatLoginResult?> = _loginState.asStateFlow()

    // 当前用户StateFlow - 供外部监听
    internal val _currentUser = MutableStateFlow<User?>(null)
    /**
     * Follows the repository's logged-in user and may hold the anonymous local user, so non-null
     * does not mean a WeChat login; isLoggedIn checks that.
     */
    val currentUser: StateFlow<User?> = _currentUser.asStateFlow()

    // 登录状态加载完成标志
    private val _isLoginStateLoaded = MutableStateFlow(false)
    /**
     * Starts false and is only ever set to true here, once the first user value or a failure has
     * been handled; awaitCurrentUser waits on it.
     */
    val isLoginStateLoaded: StateFlow<Boolean> = _isLoginStateLoaded.asStateFlow()

    /**
     * 初始化微信API
     */
    fun initWXAPI(context: Context) {
        // Any failure is logged and rethrown to the caller. The context and repository are set up
        // before checkExistingLoginState runs because it reads both.
        try {
            Log.d(TAG, "开始初始化微信API")

            // 保存应用上下文
            this.appContext = context.applicationContext

            // 创建微信API实例
            api = WXAPIFactory.createWXAPI(context, APP_ID, true)

            // 初始化ApiManager
            apiManager = ApiManager.getInstance(context)

            // 初始化数据库和用户仓库
            initDatabase(context)

            // 确保用户仓库已初始化
            if (userRepository == null) {
                // initDatabase catches its own errors and leaves the repository null, so this is
                // where a database failure becomes an exception for the caller.
                throw IllegalStateException("用户仓库初始化失败")
            }

            // 向微信注册应用
            val result = api?.registerApp(APP_ID)
            Log.d(TAG, "注册到微信: $result")

            // 注册接收微信广播
            val filter = IntentFilter().apply {
                addAction("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP")
            }
            try {
                // Each initWXAPI call registers a new receiver that re-registers the app when
                // WeChat refreshes; if registration fails, this is only logged and initialisation
                // goes on.
                ContextCompat.registerReceiver(context, object : BroadcastReceiver() {
                    override fun onReceive(context: Context?, intent: Intent?) {
                        // 微信刷新时重新注册应用
                        api?.registerApp(APP_ID)
                    }
                }, filter, ContextCompat.RECEIVER_EXPORTED)
            } catch (e: Exception) {
                Log.e(TAG, "注册微信广播接收器失败", e)
            }

            // 检查已保存的登录状态
            checkExistingLoginState()

            Log.d(TAG, "微信API初始化完成")
        } catch (e: Exception) {
            Log.e(TAG, "微信API初始化失败", e)
            throw e
        }
    }

    /**
     * 初始化数据库
     */
    private fun initDatabase(context: Context) {
        // Errors leave userRepository null instead of propagating; initWXAPI and the retry in
        // checkExistingLoginState decide what happens next.
        try {
            Log.d(TAG, "开始初始化数据库和用户仓库")

            val database = DatabaseSingleton.getDatabase(context)

            val userDao = database.userDao()
            userRepository = UserRepositoryImpl(userDao, context)

            Log.d(TAG, "数据库和用户仓库初始化成功")

            // 验证用户仓库是否正确初始化
            if (userRepository == null) {
                Log.e(TAG, "用户仓库初始化后仍为null")
            } else {
                Log.d(TAG, "用户仓库初始化验证通过")
            }
        } catch (e: Exception) {
            Log.e(TAG, "初始化数据库失败", e)
            userRepository = null
        }
    }

    /**
     * 检查是否存在已保存的登录状态
     */
    private fun checkExistingLoginState() {
        // The coroutine runs on a new scope and no handle to it is kept, so it lasts as long as
        // the flow keeps emitting.
        CoroutineScope(Dispatchers.IO).launch {
            val repository = userRepository
            // Retry path: rebuild the repository once from the saved context; if that also fails,
            // loading is marked done with currentUser still null so waiters are released.
            if (repository == null) {
                Log.w(TAG, "用户仓库未初始化，尝试重新初始化...")
                if (appContext != null) {
                    initDatabase(appContext!!)
                    val retryRepository = userRepository
                    if (retryRepository != null) {
                        // Unlike the main path, this collector publishes null users as they arrive
                        // and never creates an anonymous user.
                        retryRepository.getCurrentLoggedInUserFlow().collect { user ->
                            withContext(Dispatchers.Main) {
                                _currentUser.value = user
                                _isLoginStateLoaded.value = true

                                if (user != null) {
                                    Log.d(TAG, "找到已保存的登录用户: ${user.nickname}")
                                } else {
                                    Log.d(TAG, "没有找到已保存的登录用户")
                                }
                            }
                        }
                        // Reached only if the flow completes; otherwise collect suspends here for
                        // as long as the flow emits.
                        return@launch
                    }
                }

                // 如果重新初始化也失败，设置为加载完成状态
                withContext(Dispatchers.Main) {
                    _isLoginStateLoaded.value = true
                }
                return@launch
            }

            try {
                // 使用collect持续监听用户状态变化
                repository.getCurrentLoggedInUserFlow().collect { user ->
                    // 没有已登录用户时创建本机匿名用户；写入会话后这里会再收到该用户
                    if (user == null && ensureAnonymousUser() != null) return@collect
                    // A null emission first tries ensureAnonymousUser. If that works, the emission
                    // is skipped and the new session makes the flow emit the anonymous user later.
                    // Only when it fails is null published, which still marks loading done.
                    withContext(Dispatchers.Main) {
                        _currentUser.value = user
                        _isLoginStateLoaded.value = true

                        if (user != null) {
                            Log.d(TAG, "找到已保存的登录用户: ${user.nickname}")
                        } else {
                            Log.d(TAG, "没有找到已保存的登录用户")
                        }
                    }
                }
            } catch (e: Exception) {
                // An exception ends collection for good; loading is still marked done so
                // awaitCurrentUser does not wait out its whole timeout.
                Log.e(TAG, "检查登录状态失败", e)
                withContext(Dispatchers.Main) {
                    _isLoginStateLoaded.value = true
                }
            }
        }
    }

    /**
     * 确保本机拥有一个稳定的匿名用户，并为其写入会话
     *
     * 说明：
     * - 匿名本机用户用于在本机存储题库等数据；
     * - 该用户不关联真实微信OpenID，也不视为微信绑定。
     */
    private suspend fun ensureAnonymousUser(): User? {
        // Returns null without touching storage if no context was stored or the repository is not
        // a UserRepositoryImpl, since the session helpers used below belong to that class.
        val ctx = appContext ?: return null
        val repo = userRepository as? UserRepositoryImpl ?: return null
        return try {
            val settings = SettingsRepository(ctx)
            // The id comes from settings, so the same local user row is reused across runs as long
            // as that id is kept.
            val anonymousId = settings.getOrCreateAnonymousUserId()

            var user = repo.getUserById(anonymousId)
            if (user == null) {
                val now = System.currentTimeMillis()
                // The local user has an empty openid, nickname and other profile fields, sex 0,
                // and all three timestamps set to the same now.
                val newUser = User(
                    id = anonymousId,
                    wechatOpenid = "",
                    nickname = "",
                    headimgurl = "",
                    wechatUnionid = "",
                    sex = 0,
                    province = "",
                    city = "",
                    country = "",
                    createdTime = now,
                    updatedTime = now,
                    lastLoginTime = now
                )
                repo.saveUser(newUser)
            }

            // A new session is written on every call, even when the user already existed; this is
            // what makes the logged-in flow emit the user.
            val session = repo.createUserSession(anonymousId)
            repo.saveSession(session)

            // 返回最新的用户信息
            repo.getUserById(anonymousId)
        } catch (e: Exception) {
            // Any storage error returns null, and callers then fall back to publishing no user.
            Log.e(TAG, "创建本机匿名用户失败", e)
            null
        }
    }

    /**
     * 挂起等待当前用户状态初始化完成，并返回当前用户（可能为空）
     */
    suspend fun awaitCurrentUser(timeoutMillis: Long = 3000L): User? {
        // Example: with the default 3000 ms, if loading finishes after 200 ms the loaded user is
        // returned then; if it never finishes, whatever currentUser holds (possibly null) is
        // returned after 3 s. A timeout is not reported as an error.
        withTimeoutOrNull(timeoutMillis) {
            isLoginStateLoaded.first { it == true }
        }
        return _currentUser.value
    }

    /**
     * 检查登录状态（同步方式）
     *
     * 说明：
     * - 如果内存中已有当前用户，直接返回；
     * - 否则尝试从本地数据库读取“已登录用户”；
     * - 不会自动创建匿名用户。
     */
    fun checkLoginStateSynchronously(): User? {
        return try {
            // Memory is checked first, and any cached user, the anonymous one included, is
            // returned without a database read.
            val cached = _currentUser.value
            if (cached != null) {
                Log.d(TAG, "从内存中获取到用户状态: ${cached.nickname}")
                return cached
            }

            val repo = userRepository
            if (repo != null) {
                // runBlocking blocks the calling thread until the query finishes, including when
                // called from the main thread.
                val dbUser = runBlocking {
                    repo.getCurrentLoggedInUser()
                }
                if (dbUser != null) {
                    Log.d(TAG, "从数据库同步获取到用户状态: ${dbUser.nickname}")
                    _currentUser.value = dbUser
                    // A database hit also marks loading done and releases awaitCurrentUser early;
                    // a miss leaves both flows unchanged.
                    _isLoginStateLoaded.value = true
                    return dbUser
                }
            } else {
                Log.w(TAG, "用户仓库未初始化，无法同步检查登录状态")
            }

            Log.d(TAG, "同步检查：没有找到已登录用户")
            null
        } catch (e: Exception) {
            Log.e(TAG, "同步检查登录状态失败", e)
            null
        }
    }

    /**
     * 刷新登录状态
     */
    fun refreshLoginState() {
        Log.d(TAG, "刷新登录状态")
        // A cached user is returned as is, so this only fills currentUser when it is empty and
        // never replaces a user already in memory.
        val user = checkLoginStateSynchronously()
        if (user != null) {
            Log.d(TAG, "刷新登录状态成功: ${user.nickname}")
        } else {
            Log.d(TAG, "刷新登录状态：用户未登录")
        }
    }

    /**
     * 检查微信是否安装
     */
    fun isWXAppInstalled(): Boolean {
        // False both when the SDK handle is missing and when WeChat is not installed.
        return api?.isWXAppInstalled == true
    }

    /**
     * 检查微信版本是否支持API
     */
    fun isWXAppSupportAPI(): Boolean {
        // Takes its answer from the installation check alone.
        return isWXAppInstalled()
    }

    /**
     * 发起微信登录请求
     */
    fun sendWXLoginRequest(scope: String = "snsapi_userinfo", state: String = "wechat_sdk_demo_test"): Boolean {
        if (!isWXAppInstalled()) {
            Log.e(TAG, "微信未安装")
            return false
        }

        if (!isWXAppSupportAPI()) {
            Log.e(TAG, "微信版本不支持")
            return false
        }

        val request = SendAuth.Req().apply {
            this.scope = scope
            this.state = state
        }

        // True only when the handle exists and the SDK accepted the request; the authorization
        // outcome comes later through the handle methods below.
        return api?.sendReq(request) == true
    }

    /**
     * 处理微信登录成功回调
     */
    fun handleWeChatLoginSuccess(code: String) {
        Log.d(TAG, "开始处理微信登录成功回调")
        processWeChatLogin(code)
    }

    /**
     * 处理微信登录
     */
    private fun processWeChatLogin(code: String) {
        Log.d(TAG, "开始处理微信登录流程")

        // Returns at once; the coroutine runs on the main dispatcher and reports its outcome only
        // through loginState.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // 调用ApiManager进行服务器登录
                val loginResult = apiManager.wechatLogin(code)

                if (loginResult.isSuccess) {
                    val responseData = loginResult.getOrThrow()
                    Log.d(TAG, "微信登录服务器响应: $responseData")

                    // 解析登录响应并更新用户信息
                    val loginData = parseWeChatLoginResponse(responseData)
                    // A reply that cannot be parsed counts as a failed login even though the
                    // request itself succeeded.
                    if (loginData != null) {
                        // loginState becomes successful before saveUserToDatabase has written
                        // anything, so listeners may see success while currentUser still holds the
                        // previous user.
                        _loginState.value = WeChatLoginResult(
                            success = true,
                            user = loginData.weChatUser
                        )

                        // 保存用户信息到数据库（使用IO线程）
                        saveUserToDatabase(
                            loginData.userId,
                            loginData.weChatUser,
                            loginData.isSubscribed,
                            loginData.serverDatabaseId
                        )
                    } else {
                        _loginState.value = WeChatLoginResult(
                            success = false,
                            message = "解析登录响应失败"
                        )
                    }
                } else {
                    // The transport error is only logged; the user sees a fixed message.
                    val error = loginResult.exceptionOrNull()
                    Log.e(TAG, "微信登录服务器请求失败: ${error?.message}")
                    _loginState.value = WeChatLoginResult(
                        success = false,
                        message = "服务器连接失败"
                    )
                }
            } catch (e: Exception) {
                Log.e(TAG, "处理微信登录失败", e)
                _loginState.value = WeChatLoginResult(
                    success = false,
                    message = "登录处理失败: ${e.message}"
                )
            }
        }
    }

    /**
     * 解析微信登录响应
     */
    private fun parseWeChatLoginResponse(response: String): ParsedWeChatLoginData? {
        // Expects JSON like
        // {"success":true,"data":{"userId":"u1","wechatUserInfo":{...},"isSubscribed":true,"databaseId":42}},
        // and accepts wechatInfo when wechatUserInfo is missing. Type mismatches and malformed
        // text are caught below and yield null.
        return try {
            Log.d(TAG, "开始解析微信登录响应: $response")
            val gson = Gson()
            val jsonResponse = gson.fromJson(response, JsonObject::class.java)

            // A missing or false success goes to the error branch, which only logs the server
            // message.
            if (jsonResponse.get("success")?.asBoolean == true) {
                val dataObj = jsonResponse.getAsJsonObject("data")
                if (dataObj == null) {
                    Log.e(TAG, "响应中没有找到data对象")
                    return null
                }

                val userId = dataObj.get("userId")?.asString

                val wechatUserInfo = dataObj.getAsJsonObject("wechatUserInfo")
                    ?: dataObj.getAsJsonObject("wechatInfo")

                // Only userId and the profile object are required; isSubscribed defaults to false
                // and databaseId to null.
                val isSubscribed = dataObj.get("isSubscribed")?.asBoolean ?: false
                val serverDatabaseId = dataObj.get("databaseId")?.asLong

                Log.d(TAG, "解析到的用户ID: $userId")
                Log.d(TAG, "解析到的微信用户信息: $wechatUserInfo")
                Log.d(TAG, "解析到的订阅状态: $isSubscribed")
                Log.d(TAG, "解析到的服务器数据库ID: $serverDatabaseId")
                Log.d(TAG, "完整的data对象: $dataObj")

                // 添加databaseId的调试信息
                val databaseIdElement = dataObj.get("databaseId")
                Log.d(TAG, "databaseId原始值: $databaseIdElement")

                // Example: data {"userId":"u1","wechatInfo":{"openid":"o1"}} produces a WeChatUser
                // with openid o1, empty strings elsewhere, sex 0 and null unionid.
                if (userId != null && wechatUserInfo != null) {
                    val weChatUser = WeChatUser(
                        openid = wechatUserInfo.get("openid")?.asString ?: "",
                        nickname = wechatUserInfo.get("nickname")?.asString ?: "",
                        sex = wechatUserInfo.get("sex")?.asInt ?: 0,
                        province = wechatUserInfo.get("province")?.asString ?: "",
                        city = wechatUserInfo.get("city")?.asString ?: "",
                        country = wechatUserInfo.get("country")?.asString ?: "",
                        headimgurl = wechatUserInfo.get("headimgurl")?.asString ?: "",
                        unionid = wechatUserInfo.get("unionid")?.asString
                    )

                    Log.d(TAG, "成功创建微信用户对象: $weChatUser")
                    ParsedWeChatLoginData(userId, weChatUser, isSubscribed, serverDatabaseId)
                } else {
                    Log.e(TAG, "响应中没有找到用户ID或微信用户信息 - userId: $userId, wechatUserInfo: $wechatUserInfo")
                    null
                }
            } else {
                val errorMessage = jsonResponse.get("message")?.asString
                Log.e(TAG, "服务器返回错误: $errorMessage")
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "解析微信登录响应失败", e)
            Log.e(TAG, "原始响应内容: $response")
            null
        }
    }

    /**
     * 保存用户信息到数据库
     */
    private fun saveUserToDatabase(userId: String, weChatUser: WeChatUser, isSubscribed: Boolean, serverDatabaseId: Long?) {
        // Runs on its own IO scope without being awaited; the save itself is done by
        // SaveUserToDatabase.
        CoroutineScope(Dispatchers.IO).launch {
            SaveUserToDatabase(userId, weChatUser, isSubscribed, serverDatabaseId).run()
        }
    }

    /**
     * 处理微信登录错误
     */
    fun handleWeChatLoginError(errCode: Int, errMsg: String?) {
        // errCode and errMsg are only logged; loginState always gets the same generic message.
        Log.e(TAG, "微信登录失败: $errCode, $errMsg")
        _loginState.value = WeChatLoginResult(
            success = false,
            message = "微信登录失败，请重试"
        )
    }

    /**
     * 处理微信登录取消
     */
    fun handleWeChatLoginCancel() {
        Log.d(TAG, "用户取消微信登录")
        _loginState.value = WeChatLoginResult(
            success = false,
            message = "用户取消登录"
        )
    }

    /**
     * 退出微信登录
     */
    fun logout() {
        // Returns at once; all the steps below run in order on this IO coroutine.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val repository = userRepository
                if (repository == null) {
                    Log.e(TAG, "用户仓库未初始化，无法退出登录")
                    return@launch
                }

                // The user is read from the flow here and read again further down, so a concurrent
                // change between the reads can send a WeChat user to the delete branch.
                val currentUserId = _currentUser.value?.id
                val isWeChatUser = _currentUser.value?.isWeChatBound() == true

                // 清除用户会话
                if (currentUserId != null) {
                    // The session is cleared first, so the logged-in flow stops reporting this
                    // user before the row is changed or deleted.
                    repository.logoutUser(currentUserId)

                    if (isWeChatUser) {
                        // 如果是微信用户，将用户标记为非活跃状态
                        val currentUser = _currentUser.value
                        if (currentUser != null) {
                            // A WeChat user's row is kept, but its openid and nickname are cleared
                            // so the stored user no longer carries a WeChat identity.
                            val updatedUser = currentUser.copy(
                                wechatOpenid = "", // 清空OpenID
                                nickname = "",     // 清空昵称，使Widget回退到匿名状态
                                updatedTime = System.currentTimeMillis()
                            )
                            repository.saveUser(updatedUser)
                            Log.d(TAG, "微信用户退出登录，已更新用户状态为非活跃")
                        } else {
                            // 如果无法获取当前用户，则删除用户
                            repository.deleteUser(currentUserId)
                            Log.d(TAG, "微信用户退出登录，已删除用户数据")
                        }
                    } else {
                        // 匿名用户退出登录，清空本地题库
                        repository.deleteUser(currentUserId)
                        Log.d(TAG, "匿名用户退出登录，已清空本地题库")
                    }
                }

                // 清除缓存数据
                _currentUser.value = null

                // 退出后恢复/创建本机匿名用户并写入会话，保证后续题库可写
                val afterLogoutUser = ensureAnonymousUser()
                // currentUser was cleared above and is set to the anonymous user only if creating
                // it works; on failure it stays null. If the deleted user was the anonymous one,
                // this writes a fresh row under the id from settings.
                if (afterLogoutUser != null) {
                    _currentUser.value = afterLogoutUser
                }

                // 清空登录状态
                _loginState.value = null

                // 刷新Widget，确保显示匿名状态
                CoroutineScope(Dispatchers.Main).launch {
                    // Widgets are refreshed on the main dispatcher after the stored user has
                    // changed; this is skipped when no context was saved.
                    appContext?.let { ctx ->
                        try {
                            AllWidgetUpdateHelperOptimized.updateAllWidgets(ctx)
                            Log.d(TAG, "退出登录后已刷新Widget")
                        } catch (e: Exception) {
                            Log.e(TAG, "退出登录时刷新Widget失败", e)
                        }
                    }
                }

                Log.d(TAG, "已退出微信登录，清空所有用户数据")
            } catch (e: Exception) {
                // If a step fails, the earlier steps stay applied and nothing is undone.
                Log.e(TAG, "退出微信登录失败", e)
            }
        }
    }

    /**
     * 检查用户是否已登录
     */
    fun isLoggedIn(): Boolean {
        // The anonymous local user does not count, so this can be false while currentUser is
        // non-null.
        return _currentUser.value?.isWeChatBound() == true
    }

    /**
     * 获取当前登录用户
     */
    fun getCurrentUserValue(): User? {
        return _currentUser.value
    }

    /**
     * 获取当前微信用户（兼容旧代码）
     */
    fun getCurrentWeChatUser(): WeChatUser? {
        val user = _currentUser.value
        // Converts the stored User back into a WeChatUser; returns null for the anonymous user or
        // when there is no user.
        return if (user?.isWeChatBound() == true) {
            WeChatUser(
                openid = user.wechatOpenid,
                nickname = user.nickname,
                sex = user.sex,
                province = user.province,
                city = user.city,
                country = user.country,
                headimgurl = user.headimgurl,
                unionid = user.wechatUnionid
            )
        } else null
    }

    /**
     * 获取微信版本
     */
    fun getWXAppVersion(): String {
        // 返回SDK版本号
        return "6.8.0"
    }

    /**
     * 打开微信应用
     */
    fun openWXApp(): Boolean {
        return api?.openWXApp() == true
    }

    /**
     * 清空登录状态
     */
    fun clearLoginState() {
        // Resets only the login result; currentUser and stored data are left alone.
        _loginState.value = null
    }

    /**
     * 更新本地用户的订阅状态（用于Widget显示）
     *
     * 这个方法允许在后台轮询检测到订阅状态变化时，
     * 更新本地存储的用户信息，使Widget能够正确显示关注公众号的引导
     */
    suspend fun updateLocalSubscriptionStatus(isSubscribed: Boolean) {
        val repository = userRepository
        if (repository == null) {
            Log.w(TAG, "无法更新订阅状态：用户仓库未初始化")
            return
        }

        val currentUserValue = _currentUser.value
        // Despite the log text, any current user, the anonymous one included, passes this check.
        if (currentUserValue == null) {
            Log.d(TAG, "当前没有已登录的微信用户，无需更新订阅状态")
            return
        }

        // 如果订阅状态没有变化，直接返回，不触发Widget更新
        if (currentUserValue.isSubscribed == isSubscribed) {
            return
        }

        // Equal values return before any write. Otherwise UpdateLocalSubscriptionStatus runs on IO
        // and the caller suspends until it finishes. The comparison uses the in-memory user, not
        // the database.
        withContext(Dispatchers.IO) {
            UpdateLocalSubscriptionStatus(repository, currentUserValue, isSubscribed).run()
        }
    }

    /**
     * 订阅状态变化时刷新Widget
     *
     * 用于处理从未关注变为已关注等状态变化时，
     * 主动通知Widget更新以正确显示对应的UI
     */
    internal fun refreshWidgetsForSubscriptionChange() {
        // Runs the widget update on the caller's thread and catches its errors, so a failed
        // refresh never reaches the caller.
        val context = appContext
        if (context == null) {
            Log.w(TAG, "无法刷新Widget：应用上下文未初始化")
            return
        }

        try {
            // 调用Widget更新帮助类来刷新所有Widget
            AllWidgetUpdateHelperOptimized.updateAllWidgets(context)
            Log.d(TAG, "订阅状态变更后已刷新Widget")
        } catch (e: Exception) {
            Log.e(TAG, "刷新Widget时发生错误", e)
        }
    }
}
