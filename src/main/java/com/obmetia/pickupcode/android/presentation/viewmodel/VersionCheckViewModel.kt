/*
 * Asks a backend whether a newer app version exists, decides whether to show an update dialog,
 * then downloads the APK through the system DownloadManager and hands it to the package installer.
 * Every step writes into one MutableStateFlow of VersionCheckState that the UI observes.
 * checkForUpdate fills updateInfo, which startUpdateDownload and retryDownload read. The polling
 * coroutine started by enqueueDownload moves the status from Downloading to Downloaded and then
 * calls installDownloadedApk. If install permission is missing, the flow stops with
 * requiresInstallPermission set, and refreshInstallPermission resumes installing; a dismissed
 * version is kept in private SharedPreferences.
 */
package com.obmetia.pickupcode.android.presentation.viewmodel

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.util.Log

import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.obmetia.pickupcode.android.data.remote.ApiService
import com.obmetia.pickupcode.android.data.remote.AppVersionCheckRequest
import com.obmetia.pickupcode.android.data.remote.NetworkClient

import java.io.File

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * apiService and ioDispatcher default to the shared network client and Dispatchers.IO; the version
 * request and the download poll run on ioDispatcher, while everything else runs on the caller's
 * thread or viewModelScope's main dispatcher.
 */
class VersionCheckViewModel(
    private val context: Context,
    private val apiService: ApiService = NetworkClient.apiService,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : ViewModel() {
    /**
     * System services, preferences and startActivity go through appContext, which is not an
     * Activity, so every Intent started from it needs FLAG_ACTIVITY_NEW_TASK.
     */
    private val appContext = context.applicationContext
    private val sharedPrefs: SharedPreferences =
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * State changes go through update with copy, so any field not named in a given copy keeps its
     * previous value.
     */
    private val _uiState = MutableStateFlow(VersionCheckState())
    val uiState: StateFlow<VersionCheckState> = _uiState.asStateFlow()

    /**
     * At most one poll loop runs: monitorDownload cancels the previous job before starting
     * another, and onCleared cancels the last one; downloadId is set on enqueue and reset to null
     * when the download succeeds or fails.
     */
    private var monitorJob: Job? = null
    private var downloadId: Long? = null

    /**
     * userId is optional and passed through to the request unchanged; only the network call leaves
     * the main dispatcher.
     */
    fun checkForUpdate(userId: String? = null) {
        viewModelScope.launch {
            // Clears a stale error before the request so the UI does not show an old failure while
            // checking.
            _uiState.update { it.copy(isChecking = true, errorMessage = null) }

            try {
                val request = AppVersionCheckRequest(
                    currentVersion = getCurrentVersion(),
                    platform = PLATFORM_ANDROID,
                    deviceId = getDeviceId(),
                    userId = userId
                )

                val response = withContext(ioDispatcher) {
                    apiService.checkAppVersion(request)
                }

                // Both the HTTP status and the success flag in the body must hold; either failing
                // takes the error branch below.
                if (response.isSuccessful && response.body()?.success == true) {
                    val updateData = response.body()?.data
                    val downloadUrl = updateData?.downloadUrl
                    val hasValidUrl = !downloadUrl.isNullOrBlank()
                    // An update without a usable download link counts as no update, so no dialog
                    // appears and the download buttons have nothing to fetch.
                    val hasUpdate = updateData?.hasUpdate == true && hasValidUrl
                    val isForce = updateData?.isForceUpdate == true
                    // Forced updates always show; otherwise the dialog is hidden when
                    // latestVersion equals the stored dismissed version, e.g. dismissed "2.1.0"
                    // with latest "2.1.0" gives false, with latest "2.2.0" gives true. If no
                    // version was ever dismissed and latestVersion is null, both are null and the
                    // check counts as dismissed.
                    val shouldShow = hasUpdate && (isForce || !isVersionDismissed(updateData?.latestVersion))

                    _uiState.update {
                        // When a repeated check returns the same latestVersion, download status,
                        // progress, path, permission flag and dialog visibility are kept, so
                        // re-checking during a download does not reset it; a different version
                        // resets them to Idle, 0 and null.
                        val sameUpdate = hasUpdate && it.updateInfo?.latestVersion == updateData?.latestVersion
                        val nextDownloadStatus = if (sameUpdate) it.downloadStatus else UpdateDownloadStatus.Idle
                        val nextProgress = if (sameUpdate) it.downloadProgress else 0
                        val nextLocalPath = if (sameUpdate) it.localApkPath else null
                        val needsPermission = if (sameUpdate) it.requiresInstallPermission else false
                        it.copy(
                            updateInfo = updateData,
                            showUpdateDialog = if (hasUpdate) (if (sameUpdate) it.showUpdateDialog else shouldShow) else false,
                            downloadStatus = nextDownloadStatus,
                            downloadProgress = nextProgress,
                            localApkPath = nextLocalPath,
                            requiresInstallPermission = needsPermission,
                            isChecking = false,
                            errorMessage = null,
                            isBusy = false
                        )
                    }
                } else {
                    // Falls back to the HTTP status code when the body carries no message, e.g. a
                    // 503 reply yields "版本检查失败: 503".
                    val message = response.body()?.message ?: response.code().toString()
                    _uiState.update {
                        it.copy(
                            isChecking = false,
                            errorMessage = "版本检查失败: $message"
                        )
                    }
                }
            } catch (e: Exception) {
                // Any exception, including a network failure inside the IO call, ends the checking
                // state; "未知错误" is used when the exception has no message.
                _uiState.update {
                    it.copy(
                        isChecking = false,
                        errorMessage = "版本检查失败: ${e.message ?: "未知错误"}"
                    )
                }
                Log.e(TAG, "Version check failed", e)
            }
        }
    }

    /**
     * Reopens the dialog on demand, but only when the last check reported hasUpdate.
     */
    fun showUpdateDialog() {
        val info = _uiState.value.updateInfo ?: return
        if (!info.hasUpdate) {
            return
        }
        _uiState.update { it.copy(showUpdateDialog = true) }
    }

    /**
     * Does nothing for a forced update, so that dialog cannot be closed this way; otherwise stores
     * latestVersion so later checks treat it as dismissed, overwriting any earlier dismissed
     * version.
     */
    fun dismissUpdateDialog() {
        val info = _uiState.value.updateInfo
        if (info != null && !info.isForceUpdate) {
            sharedPrefs.edit().putString(KEY_DISMISSED_VERSION, info.latestVersion).apply()
            _uiState.update { it.copy(showUpdateDialog = false, isBusy = false) }
        }
    }

    fun startUpdateDownload() {
        val current = _uiState.value
        val info = current.updateInfo
        val downloadUrl = info?.downloadUrl
        // A blank or missing URL sets an error instead of enqueuing anything.
        if (downloadUrl.isNullOrBlank()) {
            _uiState.update { it.copy(errorMessage = "未找到有效的下载链接") }
            return
        }
        // Ignores repeated taps while a download is running, so a second system download is not
        // queued.
        if (current.downloadStatus == UpdateDownloadStatus.Downloading) {
            return
        }

        enqueueDownload(downloadUrl, info?.latestVersion)
    }

    /**
     * Returns silently when there is no update info or URL; unlike startUpdateDownload it does not
     * look at the current download status.
     */
    fun retryDownload() {
        val info = _uiState.value.updateInfo ?: return
        val downloadUrl = info.downloadUrl
        if (downloadUrl.isNullOrBlank()) {
            return
        }
        enqueueDownload(downloadUrl, info.latestVersion)
    }

    /**
     * Re-runs the install from the stored localApkPath, repeating the file-exists and permission
     * checks.
     */
    fun retryInstall() {
        installDownloadedApk()
    }

    fun clearError() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    /**
     * The flag is set before leaving the app so refreshInstallPermission knows an install is
     * waiting; below API 26 only the flag changes, and a failure to open settings is only logged.
     */
    fun openInstallPermissionSettings() {
        _uiState.update { it.copy(requiresInstallPermission = true) }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                    data = Uri.parse("package:${appContext.packageName}")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                appContext.startActivity(intent)
            } catch (e: Exception) {
                Log.e(TAG, "Unable to open install settings", e)
            }
        }
    }

    /**
     * Does nothing below API 26, while permission is still missing, or when no install is waiting;
     * otherwise clears the flag and starts the installer.
     */
    fun refreshInstallPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            appContext.packageManager.canRequestPackageInstalls()
        ) {
            val current = _uiState.value
            if (current.requiresInstallPermission) {
                _uiState.update { it.copy(requiresInstallPermission = false) }
                installDownloadedApk()
            }
        }
    }

    /**
     * Fails early with status Failed when the DownloadManager service or the app-specific external
     * Downloads directory is unavailable.
     */
    private fun enqueueDownload(downloadUrl: String, version: String?) {
        val downloadManager = appContext.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
        if (downloadManager == null) {
            _uiState.update {
                it.copy(
                    downloadStatus = UpdateDownloadStatus.Failed,
                    errorMessage = "无法使用系统下载服务"
                )
            }
            return
        }

        val destinationDir = appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        if (destinationDir == null) {
            _uiState.update {
                it.copy(
                    downloadStatus = UpdateDownloadStatus.Failed,
                    errorMessage = "无法访问下载目录"
                )
            }
            return
        }
        if (!destinationDir.exists()) {
            destinationDir.mkdirs()
        }

        // The name comes from the version, e.g. "2.3.0" gives "pickup-v2.3.0.apk"; a null version
        // yields "pickup-vnull.apk".
        val fileName = "pickup-v${version}.apk"
        val targetFile = File(destinationDir, fileName)
        // Deleting a leftover file of the same name means the exists() check in
        // installDownloadedApk only passes once the new download has written it.
        if (targetFile.exists()) {
            targetFile.delete()
        }

        val request = DownloadManager.Request(Uri.parse(downloadUrl)).apply {
            setAllowedNetworkTypes(
                DownloadManager.Request.NETWORK_WIFI or
                    DownloadManager.Request.NETWORK_MOBILE
            )
            setMimeType(MIME_APK)
            setTitle("码上取更新")
            setDescription("正在下载版本 ${version}")
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // Same directory and file name as targetFile, so the path stored in localApkPath is
            // where DownloadManager writes.
            setDestinationInExternalFilesDir(appContext, Environment.DIRECTORY_DOWNLOADS, fileName)
        }

        try {
            val id = downloadManager.enqueue(request)
            downloadId = id
            // Status turns to Downloading only after enqueue returns an id; an exception from
            // enqueue leaves it Failed instead.
            _uiState.update {
                it.copy(
                    downloadStatus = UpdateDownloadStatus.Downloading,
                    downloadProgress = 0,
                    localApkPath = targetFile.absolutePath,
                    requiresInstallPermission = false,
                    errorMessage = null
                )
            }
            monitorDownload(downloadManager, id, targetFile)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to enqueue download", e)
            _uiState.update {
                it.copy(
                    downloadStatus = UpdateDownloadStatus.Failed,
                    errorMessage = "无法开始下载: ${e.message}"
                )
            }
        }
    }

    /**
     * Polls the download by id every PROGRESS_POLL_INTERVAL milliseconds until a terminal status;
     * each cursor is closed by use.
     */
    private fun monitorDownload(downloadManager: DownloadManager, id: Long, targetFile: File) {
        monitorJob?.cancel()
        monitorJob = viewModelScope.launch(ioDispatcher) {
            var shouldContinue = true
            while (shouldContinue) {
                val query = DownloadManager.Query().setFilterById(id)
                val cursor: Cursor? = downloadManager.query(query)
                if (cursor == null) {
                    _uiState.update {
                        it.copy(
                            downloadStatus = UpdateDownloadStatus.Failed,
                            errorMessage = "下载被系统取消"
                        )
                    }
                    return@launch
                }

                cursor.use {
                    // No row means the download with this id no longer exists, so polling stops
                    // with Failed.
                    if (!it.moveToFirst()) {
                        _uiState.update {
                            it.copy(
                                downloadStatus = UpdateDownloadStatus.Failed,
                                errorMessage = "下载任务不存在"
                            )
                        }
                        shouldContinue = false
                        return@launch
                    }

                    val statusIndex = it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
                    val status = it.getInt(statusIndex)
                    // Status values not listed here fall through and the loop simply polls again.
                    when (status) {
                        DownloadManager.STATUS_PENDING,
                        DownloadManager.STATUS_PAUSED,
                        DownloadManager.STATUS_RUNNING -> {
                            val totalIndex = it.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                            val downloadedIndex = it.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                            val total = it.getLong(totalIndex)
                            val downloaded = it.getLong(downloadedIndex)
                            // Total size is not positive until the server reports it, so progress
                            // stays unchanged then; e.g. 3,250,000 of 6,500,000 bytes gives 50,
                            // and 1 of 3 bytes gives 33 after rounding.
                            if (total > 0) {
                                val progress = ((downloaded * 100.0f) / total).roundToInt()
                                _uiState.update { state ->
                                    if (state.downloadProgress != progress) {
                                        state.copy(downloadProgress = progress)
                                    } else state
                                }
                            }
                        }
                        // Marks the file Downloaded at 100 and immediately starts the installer on
                        // the main dispatcher, without waiting for the user.
                        DownloadManager.STATUS_SUCCESSFUL -> {
                            downloadId = null
                            val localPath = targetFile.absolutePath
                            _uiState.update {
                                it.copy(
                                    downloadStatus = UpdateDownloadStatus.Downloaded,
                                    downloadProgress = 100,
                                    localApkPath = localPath
                                )
                            }
                            shouldContinue = false
                            withContext(Dispatchers.Main) {
                                installDownloadedApk()
                            }
                            return@launch
                        }
                        DownloadManager.STATUS_FAILED -> {
                            downloadId = null
                            // The DownloadManager reason code is shown as a raw number in the
                            // error message.
                            val reasonIndex = it.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON)
                            val reason = it.getInt(reasonIndex)
                            _uiState.update {
                                it.copy(
                                    downloadStatus = UpdateDownloadStatus.Failed,
                                    errorMessage = "下载失败 (错误码 $reason)"
                                )
                            }
                            shouldContinue = false
                            return@launch
                        }
                    }
                }
                // Terminal branches already return, so the delay only runs between polls of an
                // unfinished download.
                if (shouldContinue) {
                    delay(PROGRESS_POLL_INTERVAL)
                }
            }
        }
    }

    private fun installDownloadedApk() {
        // Without a stored path there is nothing to install and the call returns silently.
        val path = _uiState.value.localApkPath ?: return
        val file = File(path)
        // A missing file also clears localApkPath, so retryInstall does nothing until a new
        // download.
        if (!file.exists()) {
            _uiState.update {
                it.copy(
                    downloadStatus = UpdateDownloadStatus.Failed,
                    errorMessage = "安装包不存在，请重新下载",
                    localApkPath = null
                )
            }
            return
        }

        // From API 26 on, installing needs the user's per-app unknown-sources grant; without it
        // the status stays Downloaded and the flag tells the UI to offer
        // openInstallPermissionSettings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !appContext.packageManager.canRequestPackageInstalls()
        ) {
            _uiState.update {
                it.copy(
                    downloadStatus = UpdateDownloadStatus.Downloaded,
                    requiresInstallPermission = true
                )
            }
            return
        }

        // The authority must match a FileProvider declared as packageName plus ".fileprovider";
        // getUriForFile throws IllegalArgumentException when the file lies outside that provider's
        // configured paths.
        val uri = FileProvider.getUriForFile(
            appContext,
            "${appContext.packageName}.fileprovider",
            file
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, MIME_APK)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The read grant lets the installer open the content URI, which it could not read
            // otherwise.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        try {
            // Status becomes Installing before the activity starts; if startActivity throws, it
            // changes to Failed with the exception message.
            _uiState.update {
                it.copy(downloadStatus = UpdateDownloadStatus.Installing, requiresInstallPermission = false)
            }
            appContext.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start installer", e)
            _uiState.update {
                it.copy(
                    downloadStatus = UpdateDownloadStatus.Failed,
                    errorMessage = "启动安装失败: ${e.message}"
                )
            }
        }
    }

    /**
     * Only one dismissed version is stored, compared as an exact string.
     */
    private fun isVersionDismissed(version: String?): Boolean {
        return sharedPrefs.getString(KEY_DISMISSED_VERSION, null) == version
    }

    /**
     * Falls back to DEFAULT_VERSION when versionName is null or the package lookup throws.
     */
    private fun getCurrentVersion(): String {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.versionName ?: DEFAULT_VERSION
        } catch (e: Exception) {
            DEFAULT_VERSION
        }
    }

    /**
     * Falls back to "unknown" only when reading ANDROID_ID throws.
     */
    private fun getDeviceId(): String {
        return try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (e: Exception) {
            "unknown"
        }
    }

    /**
     * Only stops polling; the download already queued in the system is not removed here.
     */
    override fun onCleared() {
        super.onCleared()
        monitorJob?.cancel()
    }

    companion object {
        private const val TAG = "VersionCheckVM"
        private const val PREFS_NAME = "app_update_prefs"
        private const val KEY_DISMISSED_VERSION = "dismissed_version"
        private const val PLATFORM_ANDROID = "Android"
        private const val DEFAULT_VERSION = "1.0.0"
        private const val MIME_APK = "application/vnd.android.package-archive"
        /**
         * Milliseconds, used as the delay between DownloadManager queries.
         */
        private const val PROGRESS_POLL_INTERVAL = 500L
    }
}
