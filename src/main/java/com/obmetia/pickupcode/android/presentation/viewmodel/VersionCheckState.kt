package com.obmetia.pickupcode.android.presentation.viewmodel

import com.obmetia.pickupcode.android.data.remote.AppVersionCheckResponse

/**
 * 版本检查与更新下载的 UI 状态
 */
data class VersionCheckState(
    val isChecking: Boolean = false,
    val errorMessage: String? = null,
    val updateInfo: AppVersionCheckResponse? = null,
    val showUpdateDialog: Boolean = false,
    val downloadStatus: UpdateDownloadStatus = UpdateDownloadStatus.Idle,
    val downloadProgress: Int = 0,
    val localApkPath: String? = null,
    val requiresInstallPermission: Boolean = false,
    val isBusy: Boolean = false
)
