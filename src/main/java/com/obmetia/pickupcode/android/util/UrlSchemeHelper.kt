/*
 * Launches other installed apps from a caller-supplied Context, either to a pickup identity-code
 * page or to a scanner screen, and returns whether some Activity was started.
 * openIdentityCodeByMode and openScanByMode match a mode label to one of the six open* methods.
 * Most of those methods first probe a package with isAppInstalledByPackage. They then walk a chain
 * of action, explicit-class, deep-link and launcher intents, returning true on the first
 * startActivity that does not throw. The object holds no mutable state, so calls are independent,
 * and failures reach the user only as short Toasts.
 */
package com.obmetia.pickupcode.android.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import android.widget.Toast

/**
 * URL Scheme跳转工具类
 * 负责处理各种第三方应用的URL Scheme跳转
 */
object UrlSchemeHelper {
    
    /**
     * One tag for every Log call, so filtering logcat on it shows each attempt in a chain in
     * order.
     */
    private const val TAG = "UrlSchemeHelper"
    
    // 淘宝身份码跳转URL，通过h5Url参数打开身份码H5页面
    private const val TAOBAO_URL = "taobao://m.taobao.com/tbopen/index.html?h5Url=https://pages-fast.m.taobao.com/wow/z/uniapp/1011717/last-mile-fe/end-collect-platform/identity-code"
    
    // 菜鸟跳转URL列表
    private val CAINIAO_URLS = listOf(
        "guoguo://go/station_code",                               // 站点码页面
        "guoguo://go/home_page",                                  // 菜鸟首页
        "guoguo://go/pickup_page_native",                         // 取件页面
        "guoguo://go/quick_pick_qrcode",                          // 快速取件二维码
        "cainiao://startapp",                                     // 通用启动
        "cainiao://router",                                       // 路由
        "cainiao390://startapp",
        "cainiao390://router"
    )
    
    // 微信扫一扫URL
    private const val WECHAT_SCAN_URL = "weixin://scanqrcode"

    // 拼多多URL列表 - 买家端扫一扫
    private val PINDUODUO_SCAN_URLS = listOf(
        "pinduoduo://com.xunmeng.pinduoduo/ScanQrCode/NativeScan",       // 原生扫一扫
        "pinduoduo://com.xunmeng.pinduoduo/ScanQrCode",                  // 扫一扫主页
        "pinduoduo://com.xunmeng.pinduoduo/QRCodeScan",                  // 二维码扫描
        "pinduoduo://com.xunmeng.pinduoduo/scan_qr_code",                // 扫一扫（小写）
        "pddopen://app/scan_qr_code"
    )
    
    // 拼多多驿站身份码H5页面URL
    private const val PINDUODUO_IDENTITY_URL = "https://yangkeduo.com/mdkd/dp/naruto/mdkd300?campaign=mdkd&station_code=A000000000&template_id=mdkd300&uid=0000000000"
    
    // 淘宝扫一扫URL - 用户端扫一扫
    private const val TAOBAO_SCAN_URL = "taobao://tb.cn/n/scancode"
    
    /**
     * 打开淘宝身份码
     * @param context 上下文对象
     * @return true 表示成功打开，false 表示打开失败
     */
    fun openTaobaoIdentityCode(context: Context): Boolean {
        // Returns false without launching when no listed package is found. Otherwise it fires
        // TAOBAO_URL as ACTION_VIEW with no package set, so the system picks any handler of that
        // scheme. With no handler, the ActivityNotFoundException is caught below.
        return try {
            Log.d(TAG, "开始打开淘宝身份码")
            
            // 检查多个可能的淘宝包名
            val taobaoPackages = listOf(
                "com.taobao.taobao",
                "com.taobao.taobao.main",
                "com.alibaba.android.rimet", // 钉钉
                "com.taobao.mobile",
                "com.taobao.app"
            )
            
            // Holds the first hit in list order; it only feeds the log message, since the intent
            // below is not restricted to it.
            var taobaoPackage = ""
            var taobaoInstalled = false
            
            // The list is scanned in order and the loop stops at the first visible package, so
            // earlier entries take precedence.
            for (pkg in taobaoPackages) {
                if (isAppInstalledByPackage(context, pkg)) {
                    taobaoPackage = pkg
                    taobaoInstalled = true
                    Log.d(TAG, "找到已安装的淘宝应用: $pkg")
                    break
                }
            }
            
            if (!taobaoInstalled) {
                Log.d(TAG, "淘宝App未安装，列出所有已安装的应用进行调试")
                // On Android 11+ a miss can come from package-visibility filtering rather than
                // absence; the logged package names help tell the two apart before the Toast.
                listInstalledApps(context)
                showAppNotInstalledToast(context, "淘宝")
                return false
            }
            
            Log.d(TAG, "淘宝App已安装($taobaoPackage)，尝试使用URL Scheme打开身份码")
            
            // 使用URL Scheme打开身份码
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(TAOBAO_URL))
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the Context is not an Activity,
            // such as an application or service context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            Log.d(TAG, "成功使用URL Scheme打开淘宝身份码")
            true
        } catch (e: Exception) {
            // Reached for any throw in the block, including a missing scheme handler; the Toast
            // appends e.message and the method returns false.
            Log.e(TAG, "打开淘宝身份码失败", e)
            showErrorToast(context, "打开淘宝身份码失败: ${e.message}")
            false
        }
    }
    
    /**
     * 打开菜鸟身份码
     * @param context 上下文对象
     * @return true 表示成功打开，false 表示打开失败
     */
    fun openCainiaoIdentityCode(context: Context): Boolean {
        // Tries five tiers against the first visible package: a custom action, launcher intent
        // with extras, URL schemes, explicit class names, then a plain launcher intent. Each tier
        // returns true as soon as one startActivity succeeds.
        return try {
            Log.d(TAG, "开始打开菜鸟身份码")
            
            // 检查菜鸟应用是否已安装 - 使用多种包名检测
            val cainiaoPackages = listOf(
                "com.cainiao.wireless",
                "com.taobao.cainiao",
                "com.alibaba.android.rimet"     // 钉钉
            )
            
            // Every later intent is pinned to this package through setPackage, setClassName or
            // getLaunchIntentForPackage.
            var cainiaoPackage = ""
            var cainiaoInstalled = false
            
            for (pkg in cainiaoPackages) {
                if (isAppInstalledByPackage(context, pkg)) {
                    cainiaoPackage = pkg
                    cainiaoInstalled = true
                    Log.d(TAG, "找到已安装的菜鸟应用: $pkg")
                    break
                }
            }
            
            if (!cainiaoInstalled) {
                Log.d(TAG, "菜鸟应用未安装")
                showAppNotInstalledToast(context, "菜鸟")
                return false
            }
            
            // Tier 1: an implicit action limited to the found package. If the package declares no
            // matching activity, startActivity throws ActivityNotFoundException and control moves
            // on to tier 2.
            try {
                Log.d(TAG, "尝试通过Intent Action打开菜鸟身份码")
                val actionIntent = Intent()
                actionIntent.action = "com.cainiao.wireless.ACTION_IDENTITY_CODE"
                actionIntent.setPackage(cainiaoPackage)
                actionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(actionIntent)
                Log.d(TAG, "成功通过Intent Action打开菜鸟身份码")
                return true
            } catch (e: Exception) {
                Log.d(TAG, "Intent Action方法失败: ${e.message}")
            }
            
            // Tier 2: getLaunchIntentForPackage returns null when the package has no launcher
            // activity, and in that case this tier is skipped without an exception.
            try {
                Log.d(TAG, "尝试使用带参数的Intent启动身份码页面")
                val intent = context.packageManager.getLaunchIntentForPackage(cainiaoPackage)
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.putExtra("deeplink", "station_code")
                    intent.putExtra("route", "/station_code")
                    intent.putExtra("path", "/identity_code")
                    intent.putExtra("page", "identity_code")
                    intent.putExtra("target", "station_code")
                    intent.putExtra("action", "show_identity_code")
                    intent.putExtra("module", "identity")
                    intent.putExtra("feature", "station_code")
                    intent.putExtra("from", "external_app")
                    intent.putExtra("source", "pickup_app")
                    
                    // The launcher intent already names an explicit component, so this data URI
                    // does not change which activity opens; it and the extras are only delivered
                    // to that activity.
                    intent.data = Uri.parse("guoguo://go/station_code")
                    
                    // Because this succeeds whenever a launcher activity exists, tiers 3 to 5 run
                    // only when the launch intent was null or this start threw.
                    context.startActivity(intent)
                    Log.d(TAG, "成功使用带参数的Intent启动菜鸟身份码")
                    return true
                }
            } catch (e: Exception) {
                Log.d(TAG, "带参数Intent方法失败: ${e.message}")
            }
            
            // Tier 3: each URL is probed with queryIntentActivities first, so a scheme with no
            // resolver is skipped quietly. If the probe itself throws, isAppInstalled answers true
            // and the start is attempted anyway.
            for (url in CAINIAO_URLS) {
                try {
                    Log.d(TAG, "尝试菜鸟URL: $url")
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // Pinning to the found package keeps another app that handles the same scheme
                    // from being chosen.
                    intent.setPackage(cainiaoPackage)
                    
                    if (isAppInstalled(context, intent)) {
                        context.startActivity(intent)
                        Log.d(TAG, "成功打开菜鸟身份码，使用URL: $url")
                        return true
                    }
                } catch (e: Exception) {
                    Log.d(TAG, "URL $url 失败: ${e.message}")
                }
            }
            
            val activities = listOf(
                "com.cainiao.wireless.ui.main.MainActivity",
                "com.cainiao.wireless.main.MainActivity", 
                "com.cainiao.wireless.identity.IdentityActivity",
                "com.cainiao.wireless.station.StationCodeActivity",
                "com.cainiao.wireless.pickup.PickupActivity"
            )
            
            // Tier 4: explicit class names are tried in list order. A missing class raises
            // ActivityNotFoundException and an unexported one raises SecurityException, and both
            // are caught per entry.
            for (activityClass in activities) {
                try {
                    Log.d(TAG, "尝试启动Activity: $activityClass")
                    val intent = Intent()
                    intent.setClassName(cainiaoPackage, activityClass)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.putExtra("show_identity_code", true)
                    
                    context.startActivity(intent)
                    Log.d(TAG, "成功启动菜鸟Activity: $activityClass")
                    return true
                } catch (e: Exception) {
                    Log.d(TAG, "Activity $activityClass 失败: ${e.message}")
                }
            }
            
            Log.d(TAG, "所有专门方法都失败，正常启动菜鸟应用")
            // Tier 5 repeats the launcher lookup without extras; a null result shows a Toast and
            // returns false.
            val fallbackIntent = context.packageManager.getLaunchIntentForPackage(cainiaoPackage)
            if (fallbackIntent != null) {
                context.startActivity(fallbackIntent)
                Log.d(TAG, "成功启动菜鸟应用")
                return true
            } else {
                showErrorToast(context, "无法打开菜鸟应用")
                return false
            }
        } catch (e: Exception) {
            // Catches anything thrown outside the per-tier try blocks, such as from the package
            // probe or this final launch.
            Log.e(TAG, "打开菜鸟身份码失败", e)
            showErrorToast(context, "打开菜鸟身份码失败: ${e.message}")
            return false
        }
    }
    
    /**
     * 打开拼多多身份码
     * @param context 上下文对象
     * @return true 表示成功打开，false 表示打开失败
     */
    fun openPinduoduoIdentityCode(context: Context): Boolean {
        // No installation check is made. The https URL goes to whatever handles ACTION_VIEW for
        // it, such as a browser or an app verified for that host, and with no handler the
        // exception is caught.
        return try {
            Log.d(TAG, "开始打开拼多多身份码 H5 页面")

            val intent: Intent = Intent(Intent.ACTION_VIEW, Uri.parse(PINDUODUO_IDENTITY_URL))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            Log.d(TAG, "成功打开拼多多身份码 H5 页面")
            true
        } catch (e: Exception) {
            Log.e(TAG, "打开拼多多身份码失败", e)
            showErrorToast(context, "打开拼多多身份码失败: ${e.message}")
            false
        }
    }
    
    /**
     * 打开淘宝扫一扫
     * @param context 上下文对象
     * @return true 表示成功打开，false 表示打开失败
     */
    fun openTaobaoScan(context: Context): Boolean {
        // Presence is decided by resolving the scan intent itself rather than by package name, so
        // any app that claims the TAOBAO_SCAN_URL scheme counts as installed.
        return try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(TAOBAO_SCAN_URL))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            
            // isAppInstalled returns true when the query fails, so startActivity can still throw
            // here and end in the catch.
            if (isAppInstalled(context, intent)) {
                context.startActivity(intent)
                Log.d(TAG, "成功打开淘宝扫一扫")
                true
            } else {
                showAppNotInstalledToast(context, "淘宝")
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "打开淘宝扫一扫失败", e)
            // Unlike the sibling methods, this Toast omits the exception message.
            showErrorToast(context, "打开淘宝扫一扫失败")
            false
        }
    }

    /**
     * 打开微信扫一扫（多种方法尝试）
     * @param context 上下文对象
     * @return true 表示成功打开，false 表示打开失败
     */
    fun openWechatScan(context: Context): Boolean {
        return try {
            Log.d(TAG, "开始打开微信扫一扫")
            
            // 首先检查微信应用是否已安装
            if (!isAppInstalledByPackage(context, "com.tencent.mm")) {
                Log.d(TAG, "微信应用未安装")
                showAppNotInstalledToast(context, "微信")
                return false
            }
            
            // Past this point, package com.tencent.mm was visible. Methods 1 to 3 each catch their
            // own failure, and method 4 opens the plain launcher screen.
            Log.d(TAG, "微信应用已安装，尝试启动扫一扫")
            
            // 方法1: 尝试通过Action启动扫一扫
            try {
                // Method 1: an implicit action pinned to the package with a boolean extra. If no
                // activity there matches the action, ActivityNotFoundException sends control to
                // method 2.
                val intent = Intent()
                intent.action = "com.tencent.mm.action.BIZSHORTCUT"
                intent.putExtra("LauncherUI.From.Scaner.Shortcut", true)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.setPackage("com.tencent.mm")
                context.startActivity(intent)
                Log.d(TAG, "成功通过Action启动微信扫一扫")
                return true
            } catch (e: Exception) {
                Log.d(TAG, "Action方法失败: ${e.message}")
            }
            
            // 方法2: 尝试启动扫一扫Activity
            val possibleActivities = listOf(
                "com.tencent.mm.plugin.scanner.ui.BaseScanUI",
                "com.tencent.mm.plugin.scanner.ui.ScannerMainUI", 
                "com.tencent.mm.ui.scanner.ScannerUI",
                "com.tencent.mm.plugin.scanner.ui.NewScannerUI"
            )
            
            // Class names are tried in list order. Any one that is absent or not exported throws,
            // the loop moves to the next, and the first success returns true.
            for (activityName in possibleActivities) {
                try {
                    val intent = Intent()
                    intent.setClassName("com.tencent.mm", activityName)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                    Log.d(TAG, "成功通过Activity启动微信扫一扫: $activityName")
                    return true
                } catch (e: Exception) {
                    Log.d(TAG, "Activity $activityName 失败: ${e.message}")
                }
            }
            
            // 方法3: 尝试使用URL Scheme
            val possibleUrls = listOf(
                "weixin://scanqrcode",
                "weixin://dl/scan",
                "weixin://scancode",
                "weixin://dl/scancode",
                "weixin://scan"
            )
            
            // Unlike tier 3 of openCainiaoIdentityCode, there is no queryIntentActivities probe
            // here, so every unresolved URL shows up as a caught exception.
            for (url in possibleUrls) {
                try {
                    Log.d(TAG, "尝试使用URL: $url")
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.setPackage("com.tencent.mm")
                    context.startActivity(intent)
                    Log.d(TAG, "成功打开微信扫一扫，使用URL: $url")
                    return true
                } catch (e: Exception) {
                    Log.d(TAG, "URL $url 失败: ${e.message}")
                }
            }
            
            // 方法4: 如果所有方法都失败，至少启动微信主界面
            Log.d(TAG, "所有方法都失败，启动微信主页")
            // When the package has no launcher activity, the method returns false without any
            // Toast.
            val fallbackIntent = context.packageManager.getLaunchIntentForPackage("com.tencent.mm")
            if (fallbackIntent != null) {
                context.startActivity(fallbackIntent)
                return true
            }
            
            false
        } catch (e: Exception) {
            // Only failures outside the inner try blocks reach here, such as from the package
            // probe or the launcher start.
            Log.e(TAG, "打开微信扫一扫失败", e)
            showErrorToast(context, "打开微信失败: ${e.message}")
            false
        }
    }

    /**
     * 打开拼多多扫一扫
     * @param context 上下文对象
     * @return true 表示成功打开，false 表示打开失败
     */
    fun openPinduoduoScan(context: Context): Boolean {
        // Requires com.xunmeng.pinduoduo to be visible, then prefers the home screen.
        // Scanner-specific attempts are a fallback for when no launcher intent can be found.
        return try {
            Log.d(TAG, "开始打开拼多多扫一扫")

            // 检查拼多多是否安装或对本应用可见
            if (!isAppInstalledByPackage(context, "com.xunmeng.pinduoduo")) {
                Log.d(TAG, "拼多多应用未安装或对本应用不可见，尝试打印调试信息")
                listInstalledApps(context)
                showAppNotInstalledToast(context, "拼多多")
                return false
            }

            // Only the main package was checked for presence; the .lite and .xiaodian names below
            // serve only as alternate sources of a launcher intent.
            Log.d(TAG, "拼多多应用已安装，优先跳转首页")

            // 首先直接启动拼多多首页（带兜底）
            val pdmIntent = context.packageManager.getLaunchIntentForPackage("com.xunmeng.pinduoduo")
                ?: context.packageManager.getLaunchIntentForPackage("com.xunmeng.pinduoduo.lite")
                ?: context.packageManager.getLaunchIntentForPackage("com.xunmeng.pinduoduo.xiaodian")
            // The Elvis chain takes the first non-null launcher intent in the order main, .lite,
            // .xiaodian. When one exists, the method returns here, so everything below runs only
            // when all three are null.
            if (pdmIntent != null) {
                pdmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(pdmIntent)
                Log.d(TAG, "已跳转到拼多多首页")
                return true
            }

            // 如果直接跳首页失败，再尝试多种扫一扫入口
            Log.d(TAG, "未能直接获取首页入口，尝试多种方式启动扫一扫")

            // 方法1: 尝试启动扫一扫的具体Activity
            val possibleActivities = listOf(
                "com.xunmeng.pinduoduo.ui.activity.NewScanCodeActivity",
                "com.xunmeng.pinduoduo.ui.activity.ScanQRCodeActivity",
                "com.xunmeng.pinduoduo.ui.activity.QRCodeScanActivity",
                "com.xunmeng.pinduoduo.ui.activity.ExternalScanQRCodeActivity"
            )

            // All class names are addressed in the main package; a missing or unexported one
            // throws and the next is tried.
            for (activityName in possibleActivities) {
                try {
                    val intent = Intent()
                    intent.setClassName("com.xunmeng.pinduoduo", activityName)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                    Log.d(TAG, "成功通过Activity启动拼多多扫一扫: $activityName")
                    return true
                } catch (e: Exception) {
                    Log.d(TAG, "Activity $activityName 失败: " + e.message)
                }
            }

            // 方法2: 尝试使用Intent Action
            val possibleActions = listOf(
                "com.xunmeng.pinduoduo.SCAN_QR_CODE",
                "com.xunmeng.pinduoduo.SCAN_CODE"
            )

            // Each action is an implicit intent pinned to the main package. No matching activity
            // means ActivityNotFoundException, which moves on to the next action.
            for (action in possibleActions) {
                try {
                    val intent = Intent(action)
                    intent.setPackage("com.xunmeng.pinduoduo")
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                    Log.d(TAG, "成功通过Action启动拼多多扫一扫: $action")
                    return true
                } catch (e: Exception) {
                    Log.d(TAG, "Action $action 失败: ${e.message}")
                }
            }

            // 方法3: 尝试使用URL Scheme
            for (url in PINDUODUO_SCAN_URLS) {
                // setPackage pins every URL, including the pddopen entry, to the main package. A
                // scheme that package does not declare throws and is skipped.
                try {
                    Log.d(TAG, "尝试使用URL: $url")
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.setPackage("com.xunmeng.pinduoduo")
                    context.startActivity(intent)
                    Log.d(TAG, "成功通过URL启动拼多多扫一扫: $url")
                    return true
                } catch (e: Exception) {
                    Log.d(TAG, "URL $url 失败: ${e.message}")
                }
            }

            // 方法4: 如果所有方法都失败，至少启动拼多多主界面（二次兜底）
            val fallbackIntent = context.packageManager.getLaunchIntentForPackage("com.xunmeng.pinduoduo")
                ?: context.packageManager.getLaunchIntentForPackage("com.xunmeng.pinduoduo.lite")
                ?: context.packageManager.getLaunchIntentForPackage("com.xunmeng.pinduoduo.xiaodian")
            // Uses the same three-package order as the first lookup; a null result ends in false
            // without a Toast.
            if (fallbackIntent != null) {
                fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(fallbackIntent)
                Log.d(TAG, "兜底启动拼多多首页")
                return true
            }

            false
        } catch (e: Exception) {
            // Reports failures from the presence check, the first launcher start or this fallback
            // start; the inner loops catch their own.
            Log.e(TAG, "打开拼多多扫一扫失败", e)
            showErrorToast(context, "打开拼多多扫一扫失败: ${e.message}")
            false
        }
    }
    
    /**
     * 根据模式类型打开对应的身份码
     * @param context 上下文对象
     * @param mode 模式类型
     * @return true 表示成功打开，false 表示打开失败
     */
    fun openIdentityCodeByMode(context: Context, mode: String): Boolean {
        // Matching is by exact string, with no trimming or case folding, so the label must equal
        // one of the three keys. For example, "拼多多身份码" calls openPinduoduoIdentityCode and
        // anything else returns false.
        return when (mode) {
            "淘宝身份码" -> openTaobaoIdentityCode(context)
            "菜鸟身份码" -> openCainiaoIdentityCode(context)
            "拼多多身份码" -> openPinduoduoIdentityCode(context)
            else -> {
                Log.w(TAG, "未知的身份码模式: $mode")
                false
            }
        }
    }
    
    /**
     * 根据模式类型打开对应的扫一扫
     * @param context 上下文对象
     * @param mode 模式类型
     * @return true 表示成功打开，false 表示打开失败
     */
    fun openScanByMode(context: Context, mode: String): Boolean {
        // Accepts the three scan labels and also the three identity-code labels, so one mode
        // string can be passed to both dispatchers. Each branch returns the chosen method's result
        // unchanged.
        return when (mode) {
            "淘宝扫一扫" -> openTaobaoScan(context)
            "微信扫一扫" -> openWechatScan(context)
            "菜鸟身份码" -> openWechatScan(context) // 菜鸟身份码时调用微信扫一扫
            "拼多多扫一扫" -> openPinduoduoScan(context)
            "淘宝身份码" -> openTaobaoScan(context) // 淘宝身份码时调用淘宝扫一扫
            "拼多多身份码" -> openPinduoduoScan(context) // 拼多多身份码时调用拼多多扫一扫
            else -> {
                Log.w(TAG, "未知的扫一扫模式: $mode")
                false
            }
        }
    }
    
    /**
     * 检查应用是否已安装（通过Intent）
     * @param context 上下文对象
     * @param intent URL Scheme意图
     * @return true 表示已安装，false 表示未安装
     */
    private fun isAppInstalled(context: Context, intent: Intent): Boolean {
        // Flags 0 adds no extra match options; an empty list means false. On Android 11+ the
        // result is subject to the same package-visibility filtering as getPackageInfo.
        return try {
            val resolveInfoList = context.packageManager.queryIntentActivities(intent, 0)
            resolveInfoList.isNotEmpty()
        } catch (e: Exception) {
            Log.e(TAG, "检查应用安装状态失败", e)
            // 如果检查失败，假设已安装，让后续代码处理
            true
        }
    }
    
    /**
     * 检查指定包名的应用是否已安装
     * @param context 上下文对象
     * @param packageName 包名
     * @return true 表示已安装，false 表示未安装
     */
    private fun isAppInstalledByPackage(context: Context, packageName: String): Boolean {
        // The PackageInfo result is discarded; only whether getPackageInfo throws matters. API 33
        // and later use the PackageInfoFlags overload, and older levels use the int overload.
        // Unlike isAppInstalled, every failure here answers false.
        return try {
            val packageManager = context.packageManager
            
            // 尝试获取应用信息，获取失败即视为未安装或不可见
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(packageName, 0)
            }
            Log.d(TAG, "应用 $packageName 已安装或可见")
            true
        } catch (e: PackageManager.NameNotFoundException) {
            Log.d(TAG, "应用 $packageName 未安装或不可见: ${e.message}")
            false
        } catch (e: Exception) {
            Log.e(TAG, "检查应用 $packageName 安装状态时出错", e)
            false
        }
    }
        
    /**
     * 列出所有已安装的相关应用（调试用）
     * @param context 上下文对象
     */
    fun listInstalledApps(context: Context) {
        // Public, so callers can dump visible packages outside the open* methods. The int-flag
        // getInstalledPackages is used at every API level, and its list is subject to package
        // visibility.
        try {
            val packageManager = context.packageManager
            @Suppress("DEPRECATION")
            packageManager.getInstalledPackages(0).let { packages ->
                Log.d(TAG, "=== 已安装应用列表 ===")
                packages.forEach { packageInfo ->
                    val packageName = packageInfo.packageName
                    // The test is a case-insensitive substring check against seven fragments; for
                    // example, "com.tencent.mm" is logged because it contains "tencent".
                    if (packageName.contains("cainiao", ignoreCase = true) ||
                        packageName.contains("tencent", ignoreCase = true) ||
                        packageName.contains("taobao", ignoreCase = true) ||
                        packageName.contains("wechat", ignoreCase = true) ||
                        packageName.contains("weixin", ignoreCase = true) ||
                        packageName.contains("pinduoduo", ignoreCase = true) ||
                        packageName.contains("xunmeng", ignoreCase = true)) {
                        Log.d(TAG, "相关应用: $packageName")
                    }
                }
                Log.d(TAG, "=== 应用列表结束 ===")
            }
        } catch (e: Exception) {
            Log.e(TAG, "列出应用失败", e)
        }
    }
    
    /**
     * 显示应用未安装提示
     * @param context 上下文对象
     * @param appName 应用名称
     */
    private fun showAppNotInstalledToast(context: Context, appName: String) {
        // Inserts appName into the message; for example, "微信" yields "请先安装微信应用".
        Toast.makeText(context, "请先安装${appName}应用", Toast.LENGTH_SHORT).show()
    }
    
    /**
     * 显示错误提示
     * @param context 上下文对象
     * @param message 错误信息
     */
    private fun showErrorToast(context: Context, message: String) {
        // Shows the text as given; callers append e.message, and a Kotlin template renders a null
        // message as "null".
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
