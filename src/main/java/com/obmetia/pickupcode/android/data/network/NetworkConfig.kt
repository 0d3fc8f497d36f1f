/*
 * Builds the server base URL and picks timeouts, logging and retry counts from a single
 * environment value. Every getter switches on the private currentEnvironment, which is fixed to
 * STAGING, so the staging branch is the one that runs. The pickupcode.baseUrl system property can
 * still override the URL. The nested Alipay and Pricing objects build endpoint URLs by calling
 * getBaseUrl on each call, so a property set later applies to the next URL built. The
 * local-development branch chooses a host with a heuristic emulator check.
 */
package com.obmetia.pickupcode.android.data.network

/**
 * 网络配置管理器
 * 提供不同环境下的API端点配置
 */
object NetworkConfig {

    // 环境类型
    enum class Environment {
        LOCAL,      // 本地开发环境
        STAGING,    // 测试环境
        PRODUCTION  // 生产环境
    }

    // 构建类型
    enum class BuildType {
        DEBUG,
        RELEASE
    }

    // 当前环境
    private val currentEnvironment = Environment.STAGING

    // 设置项：JVM 系统属性，指向本机的服务器（如 http://127.0.0.1:18765），优先于环境地址
    const val BASE_URL_PROPERTY = "pickupcode.baseUrl"

    /**
     * 获取基础URL
     */
    fun getBaseUrl(): String {
        // A non-blank system property takes priority over every environment. Trailing slashes are
        // trimmed so the "/api/..." paths appended below get exactly one slash; a value ending in
        // "//" loses both.
        System.getProperty(BASE_URL_PROPERTY)?.takeIf { it.isNotBlank() }?.let { return it.trimEnd('/') }
        return when (currentEnvironment) {
            Environment.LOCAL -> getLocalDevelopmentUrl()
            Environment.STAGING -> "https://203.0.113.10:3000"
            Environment.PRODUCTION -> "https://api.service.example"
        }
    }

    /**
     * Only reached for LOCAL: an emulator reaches the host machine through its fixed alias
     * address, while a real device needs the machine's LAN address.
     */
    private fun getLocalDevelopmentUrl(): String {
        return if (isEmulator()) {
            "http://10.0.2.2:3001" // 模拟器 -> 本地3001端口
        } else {
            "http://192.168.30.119:3001" // 真机 -> 局域网3001端口
        }
    }

    private fun isEmulator(): Boolean {
        // Heuristic check that is true if any one Build field matches a known emulator marker, so
        // a single match on FINGERPRINT, MODEL, MANUFACTURER, HARDWARE or PRODUCT is enough.
        return android.os.Build.FINGERPRINT.startsWith("generic") ||
                android.os.Build.FINGERPRINT.startsWith("unknown") ||
                android.os.Build.MODEL.contains("google_sdk") ||
                android.os.Build.MODEL.contains("Emulator") ||
                android.os.Build.MODEL.contains("Android SDK built for x86") ||
                android.os.Build.MANUFACTURER.contains("Genymotion") ||
                android.os.Build.HARDWARE.contains("goldfish") ||
                android.os.Build.HARDWARE.contains("ranchu") ||
                android.os.Build.PRODUCT.contains("sdk") ||
                android.os.Build.PRODUCT.contains("google_sdk") ||
                android.os.Build.PRODUCT.contains("sdk_google") ||
                android.os.Build.PRODUCT.contains("sdk_x86") ||
                android.os.Build.PRODUCT.contains("vbox86p") ||
                android.os.Build.PRODUCT.contains("emulator") ||
                android.os.Build.PRODUCT.contains("simulator")
    }

    /**
     * 获取连接超时时间
     */
    fun getConnectTimeout(): Int {
        // Values are milliseconds; with STAGING fixed this returns 15000.
        return when (currentEnvironment) {
            Environment.LOCAL -> 30000    // 30秒
            Environment.STAGING -> 15000  // 15秒
            Environment.PRODUCTION -> 10000 // 10秒
        }
    }

    /**
     * 获取读取超时时间
     */
    fun getReadTimeout(): Int {
        return when (currentEnvironment) {
            Environment.LOCAL -> 30000
            Environment.STAGING -> 15000
            Environment.PRODUCTION -> 10000
        }
    }

    /**
     * 是否启用日志记录
     */
    fun isLoggingEnabled(): Boolean {
        // Only PRODUCTION turns logging off.
        return when (currentEnvironment) {
            Environment.LOCAL -> true       // 开发环境启用日志
            Environment.STAGING -> true     // 测试环境启用日志
            Environment.PRODUCTION -> false // 生产环境关闭日志
        }
    }

    /**
     * 获取重试次数
     */
    fun getRetryCount(): Int {
        // With STAGING fixed this returns 2.
        return when (currentEnvironment) {
            Environment.LOCAL -> 1
            Environment.STAGING -> 2
            Environment.PRODUCTION -> 3
        }
    }

    /**
     * 支付宝相关API端点
     */
    object Alipay {
        /**
         * Each call reads getBaseUrl again, so the URL follows the current system property.
         */
        fun getCreateOrderUrl(): String = "${getBaseUrl()}/api/alipay/create-order"

        fun getVerifyPaymentUrl(): String = "${getBaseUrl()}/api/alipay/verify-payment"

        /**
         * orderId is appended as the last path segment exactly as given, with no encoding.
         */
        fun getOrderStatusUrl(orderId: String): String =
            "${getBaseUrl()}/api/alipay/order-status/$orderId"
    }

    /**
     * 定价管理API端点
     */
    object Pricing {
        fun getPricingConfigUrl(): String = "${getBaseUrl()}/api/pricing/config"

        fun getUpdatePricingUrl(): String = "${getBaseUrl()}/api/pricing/update"
    }

    /**
     * 切换环境（当前为空实现，不改变环境）
     */
    fun switchEnvironment(buildType: BuildType) {
    }
}
