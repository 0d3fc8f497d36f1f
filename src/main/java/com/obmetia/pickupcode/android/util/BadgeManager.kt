/*
 * Sets or clears the app icon badge count by picking a launcher-specific delivery mechanism.
 * setBadgeCount tests launcher families in a fixed order, each through isLauncherActive, and hands
 * the count to the setter of the first family that matches; otherwise it uses the generic setter.
 * Each setter sends broadcasts or calls a launcher content provider, identifying this app by its
 * package name and the launcher activity class from getMainActivityClassName. The object keeps no
 * mutable state, and every exception ends up logged rather than thrown to the caller.
 */
package com.obmetia.pickupcode.android.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log

/**
 * 应用角标管理器
 * 支持主流Android设备的角标显示
 */
object BadgeManager {
    /**
     * Tag shared by every log call in this object, so all badge diagnostics can be filtered
     * together.
     */
    private const val TAG = "BadgeManager"
    
    /**
     * 设置应用角标数量
     * @param context 上下文
     * @param count 角标数量，0表示清除角标
     */
    fun setBadgeCount(context: Context, count: Int) {
        // This catch wraps detection as well as the chosen setter, so a failure in either is only
        // logged and callers of setBadgeCount or clearBadge never see an exception.
        try {
            Log.d(TAG, "开始设置角标数字: $count")
            // Logging only; it reports the first HOME activity the package manager returns, which
            // is not necessarily the one the user has set as default.
            Log.d(TAG, "当前启动器: ${getCurrentLauncher(context)}")
            
            // Branch order decides the outcome because the first true check wins and each check
            // looks at every installed home app. A Samsung device with Nova installed takes the
            // Samsung branch. A device whose home apps include com.android.launcher3 and match
            // none of the earlier lists takes the OnePlus branch, ahead of Sony, LG, HTC, Nova and
            // the generic path.
            when {
                // 三星设备
                isSamsungLauncher(context) -> {
                    Log.d(TAG, "检测到三星启动器")
                    setSamsungBadge(context, count)
                }
                // 华为设备
                isHuaweiLauncher(context) -> {
                    Log.d(TAG, "检测到华为启动器")
                    setHuaweiBadge(context, count)
                }
                // 小米设备
                isXiaomiLauncher(context) -> {
                    Log.d(TAG, "检测到小米启动器")
                    setXiaomiBadge(context, count)
                }
                // OPPO设备
                isOppoLauncher(context) -> {
                    Log.d(TAG, "检测到OPPO启动器")
                    setOppoBadge(context, count)
                }
                // VIVO设备
                isVivoLauncher(context) -> {
                    Log.d(TAG, "检测到VIVO启动器")
                    setVivoBadge(context, count)
                }
                // 一加设备
                isOnePlusLauncher(context) -> {
                    Log.d(TAG, "检测到一加启动器")
                    setOnePlusBadge(context, count)
                }
                // 索尼设备
                isSonyLauncher(context) -> {
                    Log.d(TAG, "检测到索尼启动器")
                    setSonyBadge(context, count)
                }
                // LG设备
                isLgLauncher(context) -> {
                    Log.d(TAG, "检测到LG启动器")
                    setLgBadge(context, count)
                }
                // HTC设备
                isHtcLauncher(context) -> {
                    Log.d(TAG, "检测到HTC启动器")
                    setHtcBadge(context, count)
                }
                // Nova Launcher (通用)
                isNovaLauncher(context) -> {
                    Log.d(TAG, "检测到Nova启动器")
                    setNovaBadge(context, count)
                }
                // 默认方法 (原生Android等)
                else -> {
                    Log.d(TAG, "未识别的启动器，使用通用方法")
                    setGenericBadge(context, count)
                }
            }
            
            Log.d(TAG, "角标设置完成: $count")
        } catch (e: Exception) {
            Log.e(TAG, "设置角标失败: ${e.message}", e)
        }
    }
    
    /**
     * 清除角标
     */
    fun clearBadge(context: Context) {
        // Count 0 reaches each setter unchanged. The Xiaomi text extra becomes an empty string,
        // Sony's SHOW_MESSAGE becomes false, and the other setters send 0 as is.
        setBadgeCount(context, 0)
    }
    
    /**
     * 检测启动器类型
     */
    private fun isSamsungLauncher(context: Context): Boolean {
        // A match on either package name counts as a Samsung launcher.
        val samsungPackages = listOf(
            "com.sec.android.app.launcher",  // 传统三星启动器
            "com.samsung.android.app.launcher"  // One UI启动器
        )
        return isLauncherActive(context, samsungPackages)
    }
    
    private fun isHuaweiLauncher(context: Context): Boolean {
        // The list also includes the Honor launcher, so Honor devices take the Huawei path.
        return isLauncherActive(context, listOf(
            "com.huawei.android.launcher",
            "com.huawei.launcher3",
            "com.hihonor.android.launcher" // 荣耀
        ))
    }
    
    private fun isXiaomiLauncher(context: Context): Boolean {
        return isLauncherActive(context, listOf(
            "com.miui.home",
            "com.mi.android.globallauncher"
        ))
    }
    
    private fun isOppoLauncher(context: Context): Boolean {
        return isLauncherActive(context, listOf(
            "com.oppo.launcher",
            "com.coloros.launcher2",
            "com.coloros.launcher3"
        ))
    }
    
    private fun isVivoLauncher(context: Context): Boolean {
        return isLauncherActive(context, listOf(
            "com.vivo.launcher",
            "com.bbk.launcher2"
        ))
    }
    
    private fun isOnePlusLauncher(context: Context): Boolean {
        // This check is also true by manufacturer name alone, even when none of the listed home
        // apps is installed.
        return isLauncherActive(context, listOf(
            "net.oneplus.launcher",
            "com.oneplus.launcher",
            "com.android.launcher3"
        )) || Build.MANUFACTURER.lowercase().contains("oneplus")
    }
    
    private fun isSonyLauncher(context: Context): Boolean {
        return isLauncherActive(context, listOf(
            "com.sonyericsson.home",
            "com.sonymobile.home"
        ))
    }
    
    private fun isLgLauncher(context: Context): Boolean {
        return isLauncherActive(context, listOf(
            "com.lge.launcher2",
            "com.lge.launcher3"
        ))
    }
    
    private fun isHtcLauncher(context: Context): Boolean {
        return isLauncherActive(context, listOf(
            "com.htc.launcher"
        ))
    }
    
    private fun isNovaLauncher(context: Context): Boolean {
        return isLauncherActive(context, listOf(
            "com.teslacoilsw.launcher"
        ))
    }
    
    /**
     * 检查指定启动器是否为当前激活的启动器
     */
    private fun isLauncherActive(context: Context, packageNames: List<String>): Boolean {
        // This is the implicit intent a home screen answers to, so the query returns launcher
        // apps.
        val intent = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME)
        }
        // MATCH_DEFAULT_ONLY keeps every HOME activity that accepts the default category, not just
        // the current default. In practice "active" here means "installed as a home option".
        val resolveInfos = context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        
        // The method returns true if any resolved home activity belongs to one of the given
        // packages. An empty query result gives false.
        return resolveInfos.any { resolveInfo ->
            packageNames.contains(resolveInfo.activityInfo.packageName)
        }
    }
    
    /**
     * 三星设备角标设置
     */
    private fun setSamsungBadge(context: Context, count: Int) {
        // Samsung-style broadcast identifying the target icon by package and class; the count is
        // sent as an int.
        val intent = Intent("android.intent.action.BADGE_COUNT_UPDATE").apply {
            putExtra("badge_count", count)
            putExtra("badge_count_package_name", context.packageName)
            // The class name is recomputed with a package manager query on every call, here and in
            // every other setter.
            putExtra("badge_count_class_name", getMainActivityClassName(context))
        }
        context.sendBroadcast(intent)
    }
    
    /**
     * 华为设备角标设置
     */
    private fun setHuaweiBadge(context: Context, count: Int) {
        // The provider call is tried first, and the broadcast below runs only if that call throws.
        // A call that returns normally is treated as success.
        try {
            val bundle = Bundle().apply {
                putString("package", context.packageName)
                putString("class", getMainActivityClassName(context))
                putInt("badgenumber", count)
            }
            // The call is made with the method name change_badge, a null argument and all details
            // in the extras bundle.
            context.contentResolver.call(
                Uri.parse("content://com.huawei.android.launcher.settings/badge/"),
                "change_badge",
                null,
                bundle
            )
        } catch (e: Exception) {
            Log.w(TAG, "Huawei badge setting failed, trying alternative method", e)
            // 备用方法
            val intent = Intent("com.huawei.android.launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM").apply {
                putExtra("packageName", context.packageName)
                putExtra("className", getMainActivityClassName(context))
                putExtra("notificationNum", count)
            }
            context.sendBroadcast(intent)
        }
    }
    
    /**
     * 小米设备角标设置
     */
    private fun setXiaomiBadge(context: Context, count: Int) {
        // All three mechanisms are tried in sequence rather than stopping at the first success.
        // The first two share this outer try, so an exception while building or sending the first
        // broadcast skips the second broadcast and the provider call.
        try {
            Log.d(TAG, "开始设置小米角标: $count")
            
            // 新版角标方法 - 使用ApplicationMessageUpdate
            val intent1 = Intent("android.intent.action.APPLICATION_MESSAGE_UPDATE").apply {
                // The component is passed as one string "package/class", for example
                // "com.app/com.app.MainActivity".
                putExtra("android.intent.extra.update_application_component_name",
                    "${context.packageName}/${getMainActivityClassName(context)}")
                // A positive count is sent as text, so 5 becomes "5". Zero or a negative count
                // becomes an empty string, which is how this broadcast clears the badge.
                putExtra("android.intent.extra.update_application_message_text", 
                    if (count > 0) count.toString() else "")
            }
            context.sendBroadcast(intent1)
            Log.d(TAG, "小米角标方法1完成")
            
            // 兼容旧版本的方法
            val intent2 = Intent("com.miui.home.launcher.CHANGE_APPLICATION_NOTIFICATION_NUM").apply {
                putExtra("packageName", context.packageName)
                putExtra("className", getMainActivityClassName(context))
                putExtra("notificationNum", count)
            }
            context.sendBroadcast(intent2)
            Log.d(TAG, "小米角标方法2完成")
            
            // 额外的方法：尝试使用ContentProvider
            try {
                val bundle = Bundle().apply {
                    putString("package", context.packageName)
                    putString("class", getMainActivityClassName(context))
                    putInt("badgenumber", count)
                }
                context.contentResolver.call(
                    Uri.parse("content://com.miui.home.launcher.settings/badge/"),
                    "change_badge",
                    null,
                    bundle
                )
                Log.d(TAG, "小米角标方法3完成")
            } catch (e: Exception) {
                Log.w(TAG, "小米角标方法3失败", e)
            }
        } catch (e: Exception) {
            Log.w(TAG, "小米角标设置失败", e)
        }
    }
    
    /**
     * OPPO设备角标设置
     */
    private fun setOppoBadge(context: Context, count: Int) {
        // The provider call comes first and shares one try with both broadcasts, so if it throws,
        // neither broadcast below is sent.
        try {
            Log.d(TAG, "开始设置OPPO角标: $count")
            
            // ColorOS 角标方法
            val bundle = Bundle().apply {
                putInt("app_badge_count", count)
            }
            // Unlike the Huawei and Xiaomi calls, the package name goes in the arg parameter and
            // the bundle carries only the count.
            context.contentResolver.call(
                Uri.parse("content://com.android.badge/badge"),
                "setAppBadgeCount",
                context.packageName,
                bundle
            )
            Log.d(TAG, "OPPO角标方法1完成")
            
            // 方法2
            val intent1 = Intent("com.oppo.launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM").apply {
                putExtra("packageName", context.packageName)
                putExtra("className", getMainActivityClassName(context))
                putExtra("notificationNum", count)
            }
            context.sendBroadcast(intent1)
            Log.d(TAG, "OPPO角标方法2完成")
            
            // 方法3
            val intent2 = Intent("com.coloros.badge.intent.action.BadgeCountUpdate").apply {
                putExtra("badge_count", count)
                putExtra("badge_count_package_name", context.packageName)
                putExtra("badge_count_class_name", getMainActivityClassName(context))
            }
            context.sendBroadcast(intent2)
            Log.d(TAG, "OPPO角标方法3完成")
        } catch (e: Exception) {
            Log.w(TAG, "OPPO角标设置失败", e)
        }
    }
    
    /**
     * VIVO设备角标设置
     */
    private fun setVivoBadge(context: Context, count: Int) {
        // Three broadcasts are sent in order under a single try, so an exception from one skips
        // those after it.
        try {
            Log.d(TAG, "开始设置VIVO角标: $count")
            
            val intent1 = Intent("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM").apply {
                putExtra("packageName", context.packageName)
                putExtra("className", getMainActivityClassName(context))
                putExtra("notificationNum", count)
            }
            context.sendBroadcast(intent1)
            Log.d(TAG, "VIVO角标方法1完成")
            
            // This is the same action and extras as the Samsung and LG setters, sent here as a
            // second channel.
            val intent2 = Intent("android.intent.action.BADGE_COUNT_UPDATE").apply {
                putExtra("badge_count", count)
                putExtra("badge_count_package_name", context.packageName)
                putExtra("badge_count_class_name", getMainActivityClassName(context))
            }
            context.sendBroadcast(intent2)
            Log.d(TAG, "VIVO角标方法2完成")
            
            // 额外的VIVO方法
            val intent3 = Intent("com.vivo.launcher.action.BADGE_COUNT_UPDATE").apply {
                putExtra("badge_count", count)
                putExtra("badge_count_package_name", context.packageName)
                putExtra("badge_count_class_name", getMainActivityClassName(context))
            }
            context.sendBroadcast(intent3)
            Log.d(TAG, "VIVO角标方法3完成")
        } catch (e: Exception) {
            Log.w(TAG, "VIVO角标设置失败", e)
        }
    }
    
    /**
     * 一加设备角标设置
     */
    private fun setOnePlusBadge(context: Context, count: Int) {
        // This follows the VIVO pattern: three broadcasts in order, and an exception stops the
        // rest.
        try {
            Log.d(TAG, "开始设置一加角标: $count")
            
            val intent1 = Intent("com.oneplus.launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM").apply {
                putExtra("packageName", context.packageName)
                putExtra("className", getMainActivityClassName(context))
                putExtra("notificationNum", count)
            }
            context.sendBroadcast(intent1)
            Log.d(TAG, "一加角标方法1完成")
            
            val intent2 = Intent("android.intent.action.BADGE_COUNT_UPDATE").apply {
                putExtra("badge_count", count)
                putExtra("badge_count_package_name", context.packageName)
                putExtra("badge_count_class_name", getMainActivityClassName(context))
            }
            context.sendBroadcast(intent2)
            Log.d(TAG, "一加角标方法2完成")
            
            // 未读数广播方法
            val intent3 = Intent("com.android.launcher.action.UNREAD_CHANGED").apply {
                // As with Xiaomi and HTC, the component is encoded as a single "package/class"
                // string.
                putExtra("com.android.launcher.extra.COMPONENT", 
                    "${context.packageName}/${getMainActivityClassName(context)}")
                putExtra("com.android.launcher.extra.COUNT", count)
            }
            context.sendBroadcast(intent3)
            Log.d(TAG, "一加角标方法3完成")
        } catch (e: Exception) {
            Log.w(TAG, "一加角标设置失败", e)
        }
    }
    
    /**
     * 索尼设备角标设置
     */
    private fun setSonyBadge(context: Context, count: Int) {
        // The badge is hidden by SHOW_MESSAGE being false when the count is 0 or less. The message
        // extra still carries the number as text, for example "0".
        val intent = Intent("com.sonyericsson.home.action.UPDATE_BADGE").apply {
            putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME", getMainActivityClassName(context))
            putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", count > 0)
            putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE", count.toString())
            putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME", context.packageName)
        }
        context.sendBroadcast(intent)
    }
    
    /**
     * LG设备角标设置
     */
    private fun setLgBadge(context: Context, count: Int) {
        // This uses the same action and extras as the Samsung setter; it is kept separate only
        // because a different detection branch reaches it.
        val intent = Intent("android.intent.action.BADGE_COUNT_UPDATE").apply {
            putExtra("badge_count", count)
            putExtra("badge_count_package_name", context.packageName)
            putExtra("badge_count_class_name", getMainActivityClassName(context))
        }
        context.sendBroadcast(intent)
    }
    
    /**
     * HTC设备角标设置
     */
    private fun setHtcBadge(context: Context, count: Int) {
        // HTC takes the component as one "package/class" string plus an int count.
        val intent = Intent("com.htc.launcher.action.SET_NOTIFICATION").apply {
            putExtra("com.htc.launcher.extra.COMPONENT", "${context.packageName}/${getMainActivityClassName(context)}")
            putExtra("com.htc.launcher.extra.COUNT", count)
        }
        context.sendBroadcast(intent)
    }
    
    /**
     * Nova Launcher设备角标设置
     */
    private fun setNovaBadge(context: Context, count: Int) {
        // This sends package, class and count as separate extras.
        val intent = Intent("com.teslacoilsw.notifier.SET_BADGE").apply {
            putExtra("package", context.packageName)
            putExtra("class", getMainActivityClassName(context))
            putExtra("count", count)
        }
        context.sendBroadcast(intent)
    }
    
    /**
     * 通用角标设置方法
     */
    private fun setGenericBadge(context: Context, count: Int) {
        // Both intents are built before any is sent, so getMainActivityClassName and getAppName
        // run up front. An exception there is not caught by the per-send try below and goes to
        // setBadgeCount's catch.
        val methods = listOf(
            // 方法1: 标准广播
            Intent("android.intent.action.BADGE_COUNT_UPDATE").apply {
                putExtra("badge_count", count)
                putExtra("badge_count_package_name", context.packageName)
                putExtra("badge_count_class_name", getMainActivityClassName(context))
            },
            // 方法2: 快捷方式广播
            Intent("com.android.launcher.action.INSTALL_SHORTCUT").apply {
                putExtra("duplicate", false)
                putExtra("android.intent.extra.shortcut.NAME", getAppName(context))
                putExtra("badge_count", count)
            }
        )
        
        // Each broadcast has its own try, so a failure in the first still lets the second be sent.
        // Failures are logged with only the message, without the stack trace.
        methods.forEach { intent ->
            try {
                context.sendBroadcast(intent)
            } catch (e: Exception) {
                Log.w(TAG, "Generic badge method failed: ${e.message}")
            }
        }
    }
    
    /**
     * 获取主Activity类名
     */
    private fun getMainActivityClassName(context: Context): String {
        // This looks for launcher-category activities inside this app's own package only.
        val intent = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
            setPackage(context.packageName)
        }
        val resolveInfos = context.packageManager.queryIntentActivities(intent, 0)
        // The first resolved activity is used. If none resolves, a name is built from the package,
        // for example "com.app" becomes "com.app.MainActivity".
        return if (resolveInfos.isNotEmpty()) {
            resolveInfos[0].activityInfo.name
        } else {
            "${context.packageName}.MainActivity"
        }
    }
    
    /**
     * 获取应用名称
     */
    private fun getAppName(context: Context): String {
        // The label comes from the package manager. Any exception during lookup falls back to the
        // fixed label below.
        return try {
            val packageManager = context.packageManager
            val applicationInfo = packageManager.getApplicationInfo(context.packageName, 0)
            packageManager.getApplicationLabel(applicationInfo).toString()
        } catch (e: Exception) {
            "码上取"
        }
    }
    
    /**
     * 检查是否支持角标
     */
    fun isBadgeSupported(context: Context): Boolean {
        // True when any of these launcher checks matches. isOnePlusLauncher is not among them, so
        // a device matched only by the OnePlus check returns false here, yet setBadgeCount still
        // sends the OnePlus broadcasts.
        return isSamsungLauncher(context) || 
               isHuaweiLauncher(context) || 
               isXiaomiLauncher(context) || 
               isOppoLauncher(context) || 
               isVivoLauncher(context) || 
               isSonyLauncher(context) ||
               isLgLauncher(context) || 
               isHtcLauncher(context) || 
               isNovaLauncher(context)
    }
    
    /**
     * 获取当前启动器信息（用于调试）
     */
    private fun getCurrentLauncher(context: Context): String {
        // This runs the same HOME query as isLauncherActive but reports only the first entry,
        // whose position is decided by the package manager.
        val intent = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME)
        }
        val resolveInfos = context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        // An empty result gives the fixed "unknown launcher" text instead of throwing on index 0.
        return if (resolveInfos.isNotEmpty()) {
            "Package: ${resolveInfos[0].activityInfo.packageName}, Activity: ${resolveInfos[0].activityInfo.name}"
        } else {
            "未知启动器"
        }
    }
}
