package com.obmetia.pickupcode.android.data.remote

/**
 * 版本检查响应
 */
data class AppVersionCheckResponse(
    val hasUpdate: Boolean,
    val latestVersion: String,
    val downloadUrl: String?,
    val isForceUpdate: Boolean,
    val updateTitle: String? = null,
    val releaseNotes: String? = null
)
