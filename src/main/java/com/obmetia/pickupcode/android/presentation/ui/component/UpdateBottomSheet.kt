/*
 * Shows a modal bottom sheet that announces an available app update and drives its download and
 * install flow from a VersionCheckState. The composable draws nothing unless update info exists
 * and show is true. It then works out the release-note lines and whether the sheet may be
 * dismissed, which depends on the force-update flag. From downloadStatus it picks a status section
 * and a single primary button. Every user action goes to a callback from the caller, and the sheet
 * keeps no download state of its own, while a private progress bar draws the download percentage
 * as a filled fraction.
 */
package com.obmetia.pickupcode.android.presentation.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obmetia.pickupcode.android.presentation.viewmodel.UpdateDownloadStatus
import com.obmetia.pickupcode.android.presentation.viewmodel.VersionCheckState

/**
 * Used for the sheet container and for the permission button's container, so that button sits
 * flush with the sheet background.
 */
private val SheetBackgroundColor = Color(0xFF23222B)

private val SheetTextColor = Color.White

/**
 * Used as the primary button fill, the permission button text and the progress fill. Disabled
 * variants use this colour at 0.6 alpha.
 */
private val UpdateAccentColor = Color(0xFF00E500)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UpdateBottomSheet(
    show: Boolean,
    state: VersionCheckState,
    onDismiss: () -> Unit,
    onStartDownload: () -> Unit,
    onRetryDownload: () -> Unit,
    onRetryInstall: () -> Unit,
    onOpenInstallPermission: () -> Unit,
) {
    // Both early returns come before any remember call, so while the sheet is hidden its
    // remembered values, including the sheet state, leave the composition and are created again
    // when it reappears.
    val updateInfo = state.updateInfo ?: return
    if (!show) return

    val isForceUpdate = updateInfo.isForceUpdate
    // Example: "  Fix crash\n\n Faster sync " gives ["Fix crash", "Faster sync"]. Null notes give
    // an empty list, which hides the notes section further down. The key means the split runs
    // again only when the text changes.
    val releaseNotes = remember(updateInfo.releaseNotes) {
        updateInfo.releaseNotes?.split("\n")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
    }
    // A forced update must not let the sheet be swiped away.
    val confirmValueChange = remember(isForceUpdate) {
        { targetValue: SheetValue ->
            if (!isForceUpdate) true else targetValue != SheetValue.Hidden
        }
    }
    // skipPartiallyExpanded opens the sheet straight to full height. The confirmValueChange check
    // rejects Hidden for forced updates, so a swipe down snaps back instead of closing.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = confirmValueChange,
    )
    // A forced update gets no drag handle, which removes the visual cue that the sheet can be
    // dragged away.
    val dragHandle: (@Composable () -> Unit)? = if (isForceUpdate) null else {
        { BottomSheetDefaults.DragHandle(color = SheetTextColor.copy(alpha = 0.6f)) }
    }

    // Back presses and scrim taps arrive here. For a forced update this does nothing, so the sheet
    // can only go away when the caller sets show to false. Keying on onDismiss picks up a new
    // lambda from the caller.
    val onDismissRequest = remember(isForceUpdate, onDismiss) {
        {
            if (!isForceUpdate) {
                onDismiss()
            }
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = SheetBackgroundColor,
        dragHandle = dragHandle,
        tonalElevation = 0.dp,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 24.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the title column the rest of the row width. With maxLines = 1,
                // a long title is cut to a single line, and a fixed default title is used when
                // updateTitle is null.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = updateInfo.updateTitle ?: "发现新版本",
                        style = MaterialTheme.typography.titleLarge,
                        color = SheetTextColor,
                        maxLines = 1,
                    )
                    Text(
                        text = "版本 ${updateInfo.latestVersion}",
                        style = MaterialTheme.typography.bodyMedium,
                        color = SheetTextColor,
                    )
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Holds notes, status, permission prompt and error message, and scrolls when they are
            // taller than the space the sheet gives it.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {

                if (releaseNotes.isNotEmpty()) {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(
                            text = "更新内容",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold,
                            color = SheetTextColor,
                        )
                        releaseNotes.forEach { note ->
                            Text(
                                text = "• $note",
                                style = MaterialTheme.typography.bodyMedium,
                                color = SheetTextColor,
                            )
                        }
                    }
                }

                // Idle and Installed fall to the else branch and add no status text.
                when (state.downloadStatus) {
                    UpdateDownloadStatus.Downloading ->
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(
                                text = "下载中 ${state.downloadProgress}%",
                                style = MaterialTheme.typography.bodyMedium,
                                color = SheetTextColor,
                            )
                            // downloadProgress is read as a percentage, so 45 becomes 0.45 of the
                            // bar width.
                            UpdateProgressBar(progress = state.downloadProgress / 100f)
                        }

                    UpdateDownloadStatus.Downloaded -> {
                        Text(
                            text = "下载完成，准备安装",
                            style = MaterialTheme.typography.bodyMedium,
                            color = SheetTextColor,
                        )
                    }

                    UpdateDownloadStatus.Installing -> {
                        Text(
                            text = "正在打开安装程序...",
                            style = MaterialTheme.typography.bodyMedium,
                            color = SheetTextColor,
                        )
                    }

                    UpdateDownloadStatus.Failed -> {
                        Text(
                            text = "下载失败，请检查网络后重试",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.error,
                        )
                    }

                    else -> Unit
                }

                // This is checked separately from downloadStatus, so the permission prompt can
                // appear together with any status text. Its button uses the sheet colour with
                // accent text, which keeps it visually below the main button.
                if (state.requiresInstallPermission) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(
                            text = "请在系统设置中允许安装未知来源应用后再继续。",
                            style = MaterialTheme.typography.bodyMedium,
                            color = SheetTextColor,
                        )
                        Button(
                            onClick = onOpenInstallPermission,
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = SheetBackgroundColor,
                                contentColor = UpdateAccentColor,
                                disabledContainerColor = SheetBackgroundColor.copy(alpha = 0.6f),
                                disabledContentColor = UpdateAccentColor.copy(alpha = 0.6f),
                            ),
                        ) {
                            Text(text = "授予安装权限")
                        }
                    }
                }

                // Shown in addition to any status text, including the generic Failed message.
                state.errorMessage?.let { error ->
                    Text(
                        text = error,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }

            Spacer(modifier = Modifier.height(24.dp))

            // The when has no else, so a new UpdateDownloadStatus value will not compile until it
            // is mapped here. Example: Failed gives the retry label, enabled, wired to
            // onRetryDownload. Disabled states still carry an action, but a disabled button never
            // fires it.
            val (buttonLabel, buttonEnabled, buttonAction) = when (state.downloadStatus) {
                UpdateDownloadStatus.Downloading -> Triple("下载中...", false, onStartDownload)
                UpdateDownloadStatus.Downloaded -> Triple("立即安装", true, onRetryInstall)
                UpdateDownloadStatus.Installing -> Triple("安装中...", false, onRetryInstall)
                UpdateDownloadStatus.Failed -> Triple("重新下载", true, onRetryDownload)
                UpdateDownloadStatus.Installed -> Triple("安装完成", false, onDismiss)
                UpdateDownloadStatus.Idle -> Triple("立即更新", true, onStartDownload)
            }

            // The button is centred at 82% of the sheet width. Zero horizontal content padding
            // leaves the whole button width to the label.
            Button(
                onClick = buttonAction,
                enabled = buttonEnabled,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .fillMaxWidth(0.82f)
                    .height(56.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = UpdateAccentColor,
                    contentColor = Color.Black,
                    disabledContainerColor = UpdateAccentColor.copy(alpha = 0.6f),
                    disabledContentColor = Color.Black.copy(alpha = 0.4f),
                ),
                contentPadding = PaddingValues(horizontal = 0.dp, vertical = 16.dp),
            ) {
                // Length counts characters. The four-character labels, such as "立即更新", get 18.sp.
                // The six-character ones that end in "...", such as "下载中...", get 16.sp.
                val textFontSize = remember(buttonLabel) {
                    if (buttonLabel.length <= 4) 18.sp else 16.sp
                }

                Text(
                    text = buttonLabel,
                    fontSize = textFontSize,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 0.3.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}

/**
 * Draws a thin rounded track with an accent fill whose width is the given fraction of the track.
 */
@Composable
private fun UpdateProgressBar(progress: Float) {
    // Keeps out-of-range input inside the track: 1.2 draws a full bar and -0.1 draws an empty one.
    val clamped = progress.coerceIn(0f, 1f)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(6.dp)
            .clip(RoundedCornerShape(999.dp))
            .background(SheetTextColor.copy(alpha = 0.2f)),
    ) {
        // The fill takes the clamped fraction of the track width. At 0 it has no width and only
        // the dimmed track shows.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .fillMaxWidth(fraction = clamped)
                .background(UpdateAccentColor),
        )
    }
}
