package com.obmetia.pickupcode.android.data.network

/**
 * 网络环境信息
 */
data class NetworkInfo(
    var isConnected: Boolean = false,
    var isWifiConnected: Boolean = false,
    var isMobileConnected: Boolean = false,
    var localIpAddress: String = "",
    var wifiIpAddress: String = "",
    var isEmulator: Boolean = false,
    var recommendedServerUrl: String = "",
    var serverReachable: Boolean = false
)
