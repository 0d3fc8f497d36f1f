/*
 * Drives VersionCheckViewModel end to end under Robolectric, with StubServer answering by default.
 * Each test calls checked, which starts a check for "user-1" and blocks until uiState stops
 * reporting isChecking, then asserts on that state. The download test plays the system
 * DownloadManager's part by hand: it writes the APK to the requested destination and sets size,
 * bytes and status on the shadow request. It then follows the view model through the
 * install-permission settings screen to the installer intent served by the FileProvider. The other
 * tests pass their own ApiService, an unreachable server or a reflective proxy, to reach the
 * failure and forced-update branches.
 */
package com.obmetia.pickupcode.android.presentation.viewmodel

import android.app.Application
import android.app.DownloadManager
import android.content.Intent
import android.provider.OpenableColumns
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.obmetia.pickupcode.android.StubServer
import com.obmetia.pickupcode.android.data.remote.ApiResponse
import com.obmetia.pickupcode.android.data.remote.ApiService
import com.obmetia.pickupcode.android.data.remote.AppVersionCheckResponse
import com.obmetia.pickupcode.android.resetAppState
import com.obmetia.pickupcode.android.waitFor
import java.io.File
import java.lang.reflect.Proxy
import java.net.ServerSocket
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@RunWith(RobolectricTestRunner::class)
class VersionCheckViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() = StubServer.ensureStarted()

    @After
    fun tearDown() = resetAppState()

    /** Checks as MainActivity does at start and waits for the answer. */
    private fun checked(vm: VersionCheckViewModel = VersionCheckViewModel(app)) = vm.apply {
        // apply returns the same view model, so a test can chain further calls on the checked
        // instance.
        checkForUpdate("user-1")
        // Waiting on isChecking covers both outcomes: the flag clears after a failed check as well
        // as after a successful one.
        waitFor { !uiState.value.isChecking }
    }

    @Test
    fun aNewerVersionIsDownloadedThroughDownloadManagerAndInstalledThroughTheFileProvider() {
        val vm = checked()
        assertEquals("2.0.0", vm.uiState.value.updateInfo?.latestVersion)
        assertTrue(vm.uiState.value.showUpdateDialog)

        vm.startUpdateDownload()
        // Index 0 is the first request enqueued on the shadow DownloadManager, the one
        // startUpdateDownload just made.
        val request = shadowOf(shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(0))
        assertEquals("${StubServer.baseUrl}/downloads/pickupcode-2.0.0.apk", request.uri.toString())
        // 系统下载服务的部分：把文件写到请求的位置，报告进度与完成
        val apk = File(request.destination.path!!).apply { writeBytes(URL(request.uri.toString()).readBytes()) }
        // With 200 bytes in total and 100 received, the view model must report 100 * 100 / 200 =
        // 50 percent.
        request.setTotalSize(200)
        request.setBytesSoFar(100)
        request.setStatus(DownloadManager.STATUS_RUNNING)
        // Progress reaches uiState asynchronously, so the test waits for 50 instead of asserting
        // at once.
        waitFor { vm.uiState.value.downloadProgress == 50 }
        request.setBytesSoFar(200)
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL)
        // This is the completion broadcast the system would send, carrying id 0L for that first
        // request.
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L))
        // 没有安装权限：先去系统设置授权
        waitFor { vm.uiState.value.requiresInstallPermission }
        // The download counts as finished while the install waits on the permission.
        assertEquals(UpdateDownloadStatus.Downloaded, vm.uiState.value.downloadStatus)
        vm.openInstallPermissionSettings()
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)

        // 授权后回到应用：打开安装程序
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Once the package manager allows installs, this single call goes on to launch the
        // installer; no second install call is needed.
        vm.refreshInstallPermission()
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The provider file is named pickup-v2.0.0.apk, not the server's pickupcode-2.0.0.apk,
        // under the provider path apk_downloads.
        assertEquals("content://${app.packageName}.fileprovider/apk_downloads/pickup-v2.0.0.apk", installer.dataString)
        // Asking the provider for OpenableColumns.SIZE proves the content URI resolves to the very
        // file written at the request's destination.
        val size = app.contentResolver.query(installer.data!!, null, null, null, null)!!
            .use { it.moveToFirst(); it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)) }
        assertEquals(apk.length(), size)
        assertEquals(UpdateDownloadStatus.Installing, vm.uiState.value.downloadStatus)
    }

    @Test
    fun aFailedCheckShowsAnErrorAndTheLatestVersionShowsNoSheet() {
        // Binding port 0 takes a free port and closing the socket frees it, so nothing listens
        // there and the check fails on connect.
        val closedPort = ServerSocket(0).use { it.localPort }
        val offline = Retrofit.Builder().baseUrl("http://127.0.0.1:$closedPort/")
            .addConverterFactory(GsonConverterFactory.create()).build().create(ApiService::class.java)
        val failed = checked(VersionCheckViewModel(app, offline)).uiState.value
        assertTrue(failed.errorMessage.orEmpty().startsWith("版本检查失败"))
        assertFalse(failed.showUpdateDialog)

        // With the installed versionName equal to the server's 2.0.0, the check finds no newer
        // version.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "2.0.0"
        val latest = checked().uiState.value
        assertEquals(false, latest.updateInfo?.hasUpdate)
        assertFalse(latest.showUpdateDialog)
    }

    @Test
    fun aDismissedVersionIsNotShownAgainButAForcedUpdateCannotBeDismissed() {
        // The dismissal is made on one instance and checked on a fresh one, so it must outlive the
        // view model.
        checked().dismissUpdateDialog()
        val next = checked()
        assertFalse(next.uiState.value.showUpdateDialog)
        next.showUpdateDialog() // 侧边栏的“发现新版本”仍可打开
        assertTrue(next.uiState.value.showUpdateDialog)

        // This is the same 2.0.0 that was just dismissed, so only its forced flag can make the
        // dialog appear again.
        val forcedInfo = AppVersionCheckResponse(true, "2.0.0", "${StubServer.baseUrl}/downloads/pickupcode-2.0.0.apk", true)
        // The proxy answers every ApiService method with the same successful Response, whatever
        // method or arguments are used.
        val forcedApi = Proxy.newProxyInstance(ApiService::class.java.classLoader, arrayOf(ApiService::class.java)) { _, _, _ ->
            Response.success(ApiResponse(true, null, forcedInfo))
        } as ApiService
        val forced = checked(VersionCheckViewModel(app, forcedApi))
        assertTrue(forced.uiState.value.showUpdateDialog)
        // For a forced update the dismissal is ignored and the dialog stays open.
        forced.dismissUpdateDialog()
        assertTrue(forced.uiState.value.showUpdateDialog)
    }
}
