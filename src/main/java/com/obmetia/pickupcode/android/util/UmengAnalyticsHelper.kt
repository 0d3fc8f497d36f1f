/*
 * Gates the Umeng analytics SDK behind a privacy-consent flag kept in private SharedPreferences.
 * ensurePreInit can run at any time, while initIfConsented does the full init only when the stored
 * flag is true, calling pre-init first. updateUserConsent writes the flag and starts the full init
 * once consent is given. Two volatile flags make repeat calls return early. Storing false only
 * records the choice and does not undo an init that already ran.
 */
package com.obmetia.pickupcode.android.util

import android.content.Context
import android.util.Log
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure

object UmengAnalyticsHelper {

    private const val TAG = "UmengAnalyticsHelper"

    private const val PREF_NAME = "umeng_analytics_prefs"
    private const val KEY_PRIVACY_CONSENT = "privacy_consent"

    private const val UMENG_APP_KEY = "YOUR_UMENG_APP_KEY"
    private const val UMENG_CHANNEL = "official"

    @Volatile
    private var hasPreInitialized = false

    @Volatile
    private var hasInitialized = false

    /**
     * 友盟预初始化。
     */
    fun ensurePreInit(context: Context) {
        // The blank-key check comes before the flag check, so with a blank key neither init step
        // ever runs.
        if (UMENG_APP_KEY.isBlank()) {
            Log.w(TAG, "UMENG_APP_KEY 未配置，跳过友盟预初始化")
            return
        }
        if (hasPreInitialized) return

        UMConfigure.preInit(
            context.applicationContext,
            UMENG_APP_KEY,
            UMENG_CHANNEL
        )
        hasPreInitialized = true
        Log.d(TAG, "友盟预初始化完成")
    }

    /**
     * 友盟正式初始化：必须在用户同意隐私政策后调用。
     */
    fun initIfConsented(context: Context) {
        if (UMENG_APP_KEY.isBlank()) {
            Log.w(TAG, "UMENG_APP_KEY 未配置，跳过友盟正式初始化")
            return
        }
        // Consent is read from preferences on every call, so consent stored in an earlier process
        // lets a later startup call init directly.
        if (!hasUserConsent(context)) {
            Log.w(TAG, "用户尚未同意隐私政策，延迟友盟正式初始化")
            return
        }
        if (hasInitialized) return

        // 确保预初始化已完成
        ensurePreInit(context)

        UMConfigure.setLogEnabled(false)
        UMConfigure.init(
            context.applicationContext,
            UMENG_APP_KEY,
            UMENG_CHANNEL,
            UMConfigure.DEVICE_TYPE_PHONE,
            null
        )
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
        hasInitialized = true
        Log.d(TAG, "友盟正式初始化完成，channel=$UMENG_CHANNEL")
    }

    /**
     * 更新用户隐私授权状态，并在授权时触发友盟正式初始化。
     *
     * @param context ApplicationContext 或 Activity Context
     * @param consented true=用户同意隐私政策，false=未同意或撤回同意
     */
    fun updateUserConsent(context: Context, consented: Boolean) {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // An absent key reads as false, so a first call with false writes nothing.
        val previousConsent = prefs.getBoolean(KEY_PRIVACY_CONSENT, false)

        // For example, if the stored value is true and true is passed, nothing is written but
        // initIfConsented still runs, and it returns early if init is already done.
        if (previousConsent == consented) {
            // 状态未变更，无需重复写入
            if (consented) initIfConsented(appContext)
            return
        }

        // apply() updates the in-memory preferences at once and writes to disk later, so the
        // hasUserConsent read inside initIfConsented already sees the new value.
        prefs.edit().putBoolean(KEY_PRIVACY_CONSENT, consented).apply()
        Log.d(TAG, "友盟隐私授权状态已更新: consented=$consented")

        // With false, only the stored flag changes.
        if (consented) {
            initIfConsented(appContext)
        }
    }

    /**
     * 查询用户是否已授予隐私政策同意。
     *
     * @return true=用户已同意，false=用户未同意或尚未授权
     */
    fun hasUserConsent(context: Context): Boolean {
        val appContext = context.applicationContext
        return appContext
            .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_PRIVACY_CONSENT, false)
    }

    /**
     * 检查是否已执行正式初始化。
     */
    fun isInitialized(): Boolean = hasInitialized
}
