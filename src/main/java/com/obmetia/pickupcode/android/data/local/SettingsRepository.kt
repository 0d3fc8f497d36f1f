/*
 * Persists user settings, device identity, cached prices, a subscription summary and a pending
 * Alipay order in one Preferences DataStore. Readers are Flows mapped from the store's data, and
 * defaults are filled in on every emission rather than being written. Writers are suspend
 * functions that each run a single edit transaction. One-shot getters take first() of the same
 * data. A server price fetch goes through the optional ApiService and writes its result back into
 * the store, so collectors of pricingConfig then see the new values.
 */
package com.obmetia.pickupcode.android.data.local

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.obmetia.pickupcode.android.data.remote.ApiService
import com.obmetia.pickupcode.android.domain.model.CachedSubscription
import com.obmetia.pickupcode.android.domain.model.PendingAlipayOrder
import com.obmetia.pickupcode.android.domain.model.PricingConfig
import com.obmetia.pickupcode.android.domain.model.SubscriptionState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONObject
import java.util.UUID

/**
 * Declared at top level so that every SettingsRepository shares the one DataStore the delegate
 * keeps for the "settings" file, whichever Context it is given.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/**
 * apiService may be null, and then fetchPricingConfigFromServer returns false without making a
 * request.
 */
class SettingsRepository(
    private val context: Context,
    private val apiService: ApiService? = null
) {
    // 键定义
    companion object {
        /**
         * The key strings are the names stored on disk. Renaming one leaves the old value unread,
         * and the reader falls back to its default.
         */
        internal val NOTIFICATION_ENABLED = booleanPreferencesKey("notification_enabled")
        internal val REMINDER_ENABLED = booleanPreferencesKey("reminder_enabled")
        internal val REMINDER_HOUR = intPreferencesKey("reminder_hour")
        internal val REMINDER_MINUTE = intPreferencesKey("reminder_minute")
        internal val QR_CODE_DISPLAY_MODE = stringPreferencesKey("qr_code_display_mode")
        internal val SCAN_MODE = stringPreferencesKey("scan_mode")
        internal val HISTORY_RETENTION = stringPreferencesKey("history_retention")
        internal val WIDGET_SHOW_ADDRESS = booleanPreferencesKey("widget_show_address")

        // 价格缓存键
        internal val MONTHLY_PRICE = doublePreferencesKey("monthly_price")
        /**
         * Prices are kept as doubles and are read back with the defaults from pricingConfig.
         */
        internal val YEARLY_PRICE = doublePreferencesKey("yearly_price")
        internal val LIFETIME_PRICE = doublePreferencesKey("lifetime_price")
        /**
         * Holds epoch milliseconds taken from PricingConfig.lastUpdateTime.
         */
        internal val PRICING_LAST_UPDATE = longPreferencesKey("pricing_last_update")

        // 用户管理键
        internal val CURRENT_USER_ID = stringPreferencesKey("current_user_id")

        // 设备信息键
        internal val DEVICE_ID = stringPreferencesKey("device_id")
        internal val APP_VERSION = stringPreferencesKey("app_version")
        internal val HAS_REAL_SMS_DATA = booleanPreferencesKey("has_real_sms_data")
        internal val SUBSCRIPTION_LAST_SYNC = longPreferencesKey("subscription_last_sync")
        /**
         * Holds a SubscriptionState constant name, which getCachedSubscription parses with
         * valueOf. Renaming a constant makes an existing cache read as null.
         */
        internal val SUBSCRIPTION_STATE = stringPreferencesKey("subscription_state")
        internal val SUBSCRIPTION_EXPIRY = stringPreferencesKey("subscription_expiry")
        internal val SUBSCRIPTION_ACTIVATION = stringPreferencesKey("subscription_activation")
        internal val SUBSCRIPTION_USER_ID = stringPreferencesKey("subscription_user_id")
        /**
         * Holds the order as a JSON string written by setPendingAlipayOrder.
         */
        internal val PENDING_ALIPAY_ORDER = stringPreferencesKey("pending_alipay_order")
    }

    // 通知设置
    val notificationEnabled: Flow<Boolean> = context.dataStore.data
        .map { it[NOTIFICATION_ENABLED] ?: true }

    // Reminders count as enabled until setReminderEnabled(false) is stored.
    val reminderEnabled: Flow<Boolean> = context.dataStore.data
        .map { it[REMINDER_ENABLED] ?: true }

    val reminderTime: Flow<Pair<Int, Int>> = context.dataStore.data
        .map {
            // Defaults to 18:00 when no time has been saved. The values are stored exactly as
            // passed to setReminderTime, without a range check.
            val h = it[REMINDER_HOUR] ?: 18
            val m = it[REMINDER_MINUTE] ?: 0
            h to m
        }

    // 显示设置
    val qrCodeDisplayMode: Flow<String> = context.dataStore.data
        .map { it[QR_CODE_DISPLAY_MODE] ?: "全部展示" }

    // Normalized on read as well as on write, so a stored 身份码 label is shown as its scan label
    // without rewriting the store.
    val scanMode: Flow<String> = context.dataStore.data
        .map { normalizeScanMode(it[SCAN_MODE]) }

    // 存储设置
    val historyRetention: Flow<String> = context.dataStore.data
        .map { it[HISTORY_RETENTION] ?: "不删除" }

    // 小组件显示
    val widgetShowAddress: Flow<Boolean> = context.dataStore.data
        .map { it[WIDGET_SHOW_ADDRESS] ?: true }

    // Stays false until setHasRealSmsData stores a value.
    val hasRealSmsData: Flow<Boolean> = context.dataStore.data
        .map { it[HAS_REAL_SMS_DATA] ?: false }

    // 价格配置
    val pricingConfig: Flow<PricingConfig> = context.dataStore.data
        .map {
            // Missing prices fall back to the defaults 0.01, 0.02 and 0.03, and a missing
            // timestamp to the current time.
            PricingConfig(
                monthlyPrice = it[MONTHLY_PRICE] ?: 0.01,
                yearlyPrice = it[YEARLY_PRICE] ?: 0.02,
                lifetimePrice = it[LIFETIME_PRICE] ?: 0.03,
                lastUpdateTime = it[PRICING_LAST_UPDATE] ?: System.currentTimeMillis()
            )
        }

    // 用户管理
    val currentUserId: Flow<String?> = context.dataStore.data
        .map {
            // setCurrentUserId stores blanks as given, so writing "" makes this flow emit null.
            val userId = it[CURRENT_USER_ID]
            // 如果是空字符串，转换为 null
            userId?.takeIf { id -> id.isNotBlank() }
        }

    // A blank stored id reads as null, which makes getOrCreateDeviceId resolve and store a new
    // one.
    val deviceId: Flow<String?> = context.dataStore.data
        .map { it[DEVICE_ID]?.takeIf { id -> id.isNotBlank() } }

    val appVersion: Flow<String?> = context.dataStore.data
        .map { it[APP_VERSION]?.takeIf { value -> value.isNotBlank() } }

    // 更新方法
    suspend fun setNotificationEnabled(enabled: Boolean) {
        context.dataStore.edit { it[NOTIFICATION_ENABLED] = enabled }
    }

    suspend fun setReminderEnabled(enabled: Boolean) {
        context.dataStore.edit { it[REMINDER_ENABLED] = enabled }
    }

    // Hour and minute are written in one edit, so collectors never see a new hour paired with the
    // old minute.
    suspend fun setReminderTime(hour: Int, minute: Int) {
        context.dataStore.edit {
            it[REMINDER_HOUR] = hour
            it[REMINDER_MINUTE] = minute
        }
    }

    suspend fun setQrCodeDisplayMode(mode: String) {
        context.dataStore.edit { it[QR_CODE_DISPLAY_MODE] = mode }
    }

    suspend fun setScanMode(mode: String) {
        // An unsupported mode is saved as "全部展示", not as the value passed in.
        context.dataStore.edit { it[SCAN_MODE] = normalizeScanMode(mode) }
    }

    // Every value stored under SCAN_MODE ends up in this set. A new mode must be added here, or it
    // is saved and read as "全部展示".
    private val supportedScanModes = setOf(
        "全部展示",
        "淘宝扫一扫",
        "微信扫一扫",
        "拼多多扫一扫",
        "不展示"
    )

    // Example: "菜鸟身份码" becomes "微信扫一扫", null becomes "全部展示", and an unknown label such as "扫码"
    // passes the when unchanged but is not in the set, so it also becomes "全部展示".
    internal fun normalizeScanMode(mode: String?): String {
        val normalized = when (mode) {
            "淘宝身份码" -> "淘宝扫一扫"
            "菜鸟身份码" -> "微信扫一扫"
            "拼多多身份码" -> "拼多多扫一扫"
            else -> mode ?: "全部展示"
        }
        return if (normalized in supportedScanModes) normalized else "全部展示"
    }

    suspend fun setHistoryRetention(retention: String) {
        context.dataStore.edit { it[HISTORY_RETENTION] = retention }
    }

    suspend fun setWidgetShowAddress(showAddress: Boolean) {
        context.dataStore.edit { it[WIDGET_SHOW_ADDRESS] = showAddress }
    }

    suspend fun setHasRealSmsData(hasData: Boolean) {
        context.dataStore.edit { it[HAS_REAL_SMS_DATA] = hasData }
    }

    suspend fun setCurrentUserId(userId: String) {
        context.dataStore.edit { it[CURRENT_USER_ID] = userId }
    }

    // SMS 用量月份（本地缓存）
    private fun smsUsageMonthKey(userId: String) = stringPreferencesKey("sms_usage_month_$userId")

    /** 获取上次记录 SMS 用量时的月份。若用户为空或从未记录则返回 null。 */
    suspend fun getSmsUsageMonth(userId: String): String? {
        // A blank id returns null without reading the store.
        if (userId.isBlank()) return null
        // The key includes the user id, so each user gets a separate entry. Nothing here removes
        // these entries.
        val key = smsUsageMonthKey(userId)
        val data = context.dataStore.data.first()
        return data[key]
    }

    /** 记录当前 SMS 用量所属月份 */
    suspend fun setSmsUsageMonth(userId: String, month: String) {
        // A blank id is ignored, so nothing is written.
        if (userId.isBlank()) return
        val key = smsUsageMonthKey(userId)
        context.dataStore.edit { it[key] = month }
    }

    suspend fun setDeviceId(deviceId: String) {
        context.dataStore.edit { it[DEVICE_ID] = deviceId }
    }

    suspend fun setAppVersion(appVersion: String) {
        context.dataStore.edit { it[APP_VERSION] = appVersion }
    }

    // Resolution order: the stored id, then ANDROID_ID, then "fallback_" plus a random UUID.
    // Whichever is chosen is stored, so later calls return it unchanged.
    suspend fun getOrCreateDeviceId(): String {
        val existing = deviceId.first()
        if (!existing.isNullOrBlank()) return existing

        val resolvedId = try {
            // A null or blank ANDROID_ID, or any exception from the lookup, leads to the UUID
            // fallback.
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                ?.takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        } ?: "fallback_${UUID.randomUUID()}"

        context.dataStore.edit { it[DEVICE_ID] = resolvedId }
        return resolvedId
    }

    suspend fun getOrCreateAnonymousUserId(): String {
        // Example: device id "abc" gives "device_abc". It is stable because the device id is
        // stored.
        return "device_${getOrCreateDeviceId()}"
    }

    // Once a version is stored, it is returned on every later call and the package info is not
    // read again.
    suspend fun getOrCreateAppVersion(): String {
        val existing = appVersion.first()
        if (!existing.isNullOrBlank()) return existing

        val resolvedVersion = try {
            // API 33 and above use the PackageInfoFlags overload, and older releases use the
            // int-flags overload.
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0)
            }
            // A null versionName, or any failure in the lookup, yields "1.0.0", and that value is
            // stored like a real one.
            packageInfo.versionName ?: "1.0.0"
        } catch (_: Exception) {
            "1.0.0"
        }

        context.dataStore.edit { it[APP_VERSION] = resolvedVersion }
        return resolvedVersion
    }

    // 价格配置更新方法
    suspend fun updatePricingConfig(config: PricingConfig) {
        // All four fields are written in one edit, so pricingConfig never mixes old and new
        // prices.
        context.dataStore.edit {
            it[MONTHLY_PRICE] = config.monthlyPrice
            it[YEARLY_PRICE] = config.yearlyPrice
            it[LIFETIME_PRICE] = config.lifetimePrice
            it[PRICING_LAST_UPDATE] = config.lastUpdateTime
        }
    }

    // 从服务器获取价格配置
    suspend fun fetchPricingConfigFromServer(): Boolean {
        // Returns true only when the HTTP call succeeds, the body's success flag is true and data
        // is non-null. Every other path, including a thrown exception, returns false.
        try {
            if (apiService == null) {
                println("❌ ApiService未提供，无法获取服务器价格")
                return false
            }

            println("🌐 正在从服务器获取价格配置...")
            val response = apiService.getPricingConfig()

            if (response.isSuccessful && response.body()?.success == true) {
                // The stored lastUpdateTime is the local clock at the moment of the fetch, not a
                // time taken from the server.
                val serverConfig = response.body()?.data

                // When the call succeeds but data is null, the code skips the else branch and
                // returns false with no log line.
                if (serverConfig != null) {
                    // 转换为本地模型
                    val pricingConfig = PricingConfig(
                        monthlyPrice = serverConfig.monthlyPrice,
                        yearlyPrice = serverConfig.yearlyPrice,
                        lifetimePrice = serverConfig.lifetimePrice,
                        lastUpdateTime = System.currentTimeMillis()
                    )

                    // 保存到本地
                    updatePricingConfig(pricingConfig)
                    println("✅ 价格配置已更新: 月付¥${pricingConfig.monthlyPrice}, 年付¥${pricingConfig.yearlyPrice}, 终身¥${pricingConfig.lifetimePrice}")
                    return true
                }
            } else {
                println("❌ 服务器响应失败: ${response.code()}")
            }

        } catch (e: Exception) {
            println("❌ 获取价格配置异常: ${e.message}")
        }

        return false
    }

    // 强制刷新价格配置：先从服务器拉取，再读取本地最新值
    suspend fun forceRefreshPricingConfig(): PricingConfig {
        // Either branch returns the locally stored config, so a failed fetch gives the last cached
        // prices, or the defaults if none were ever saved.
        val success = fetchPricingConfigFromServer()
        return if (success) {
            pricingConfig.first()
        } else {
            pricingConfig.first()
        }
    }

    // ===== 订阅同步相关 =====

    /** 获取上次同步订阅状态的时间戳 */
    suspend fun getSubscriptionLastSyncTime(): Long? {
        // Returns null if no sync time has ever been recorded.
        return context.dataStore.data.first()[SUBSCRIPTION_LAST_SYNC]
    }

    /** 记录上次同步订阅状态的时间戳 */
    suspend fun setSubscriptionLastSyncTime(timestamp: Long) {
        context.dataStore.edit { it[SUBSCRIPTION_LAST_SYNC] = timestamp }
    }

    /** 获取缓存的订阅摘要 */
    suspend fun getCachedSubscription(): CachedSubscription? {
        val prefs = context.dataStore.data.first()
        // A missing or unknown state name makes the whole cache read as null, even when the other
        // fields are present. The other fields may each be null.
        val stateName = prefs[SUBSCRIPTION_STATE] ?: return null
        val state = runCatching { SubscriptionState.valueOf(stateName) }.getOrNull() ?: return null
        return CachedSubscription(
            state = state,
            expiryDate = prefs[SUBSCRIPTION_EXPIRY],
            activationMethod = prefs[SUBSCRIPTION_ACTIVATION],
            userId = prefs[SUBSCRIPTION_USER_ID]
        )
    }

    /** 缓存订阅摘要 */
    suspend fun setCachedSubscription(subscription: CachedSubscription) {
        // The state is always written. Null or blank optional fields remove their keys, so values
        // from an earlier summary do not carry over.
        context.dataStore.edit {
            it[SUBSCRIPTION_STATE] = subscription.state.name
            it.setOrRemove(SUBSCRIPTION_EXPIRY, subscription.expiryDate)
            it.setOrRemove(SUBSCRIPTION_ACTIVATION, subscription.activationMethod)
            it.setOrRemove(SUBSCRIPTION_USER_ID, subscription.userId)
        }
    }

    // A missing orderId, productType or userId makes getString throw, and runCatching turns that
    // into null. A missing createdAt defaults to the current time. A blank orderId or userId also
    // yields null.
    suspend fun getPendingAlipayOrder(): PendingAlipayOrder? {
        val raw = context.dataStore.data.first()[PENDING_ALIPAY_ORDER] ?: return null
        return runCatching {
            val json = JSONObject(raw)
            PendingAlipayOrder(
                orderId = json.getString("orderId"),
                productType = json.getString("productType"),
                userId = json.getString("userId"),
                alipayResult = if (json.isNull("alipayResult")) null else json.getString("alipayResult"),
                createdAt = json.optLong("createdAt", System.currentTimeMillis())
            )
        }.getOrNull()?.takeIf { it.orderId.isNotBlank() && it.userId.isNotBlank() }
    }

    // Passing null builds no JSON, so setOrRemove deletes the stored order. A null alipayResult is
    // written as JSON null, which the reader maps back to null.
    suspend fun setPendingAlipayOrder(order: PendingAlipayOrder?) {
        val raw = order?.let {
            JSONObject().apply {
                put("orderId", it.orderId)
                put("productType", it.productType)
                put("userId", it.userId)
                put("alipayResult", it.alipayResult ?: JSONObject.NULL)
                put("createdAt", it.createdAt)
            }.toString()
        }
        context.dataStore.edit { preferences ->
            preferences.setOrRemove(PENDING_ALIPAY_ORDER, raw)
        }
    }

    // Blank values are removed instead of stored, so a reader never sees an empty string under
    // these keys, only an absent value.
    internal fun MutablePreferences.setOrRemove(key: Preferences.Key<String>, value: String?) {
        if (value.isNullOrBlank()) {
            remove(key)
        } else {
            set(key, value)
        }
    }
}
