/*
 * Shows a horizontally scrolling row of chips that open identity-code and scan pages in other
 * apps, based on two stored display settings. quickEntriesFor turns each setting into the list of
 * entries it allows. Each chip passes its own label to UrlSchemeHelper, so the labels must match
 * the values that helper recognises.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.obmetia.pickupcode.android.util.UrlSchemeHelper

/** 首页可展示的身份码入口（与设置“首页身份码入口展示”的取值一致） */
internal val IDENTITY_CODE_ENTRY_MODES = listOf("淘宝身份码", "菜鸟身份码", "拼多多身份码")

/** 首页可展示的扫一扫入口（与设置“扫一扫”的取值一致） */
internal val SCAN_ENTRY_MODES = listOf("淘宝扫一扫", "微信扫一扫", "拼多多扫一扫")

/** "全部展示" 展示全部，某一个入口只展示它，其余（如 "不展示"）不展示 */
internal fun quickEntriesFor(setting: String, modes: List<String>): List<String> = when (setting) {
    "全部展示" -> modes
    in modes -> listOf(setting)
    else -> emptyList()
}

/**
 * 首页的身份码与扫一扫按钮，按设置选择，经 UrlSchemeHelper 打开对应应用
 */
@Composable
internal fun QuickEntryRow(qrCodeDisplayMode: String, scanMode: String) {
    val context = LocalContext.current
    // For example, "全部展示" gives all three identity entries, "菜鸟身份码" gives that single entry, and
    // "不展示" or any other unknown value gives none.
    val identityModes = quickEntriesFor(qrCodeDisplayMode, IDENTITY_CODE_ENTRY_MODES)
    val scanModes = quickEntriesFor(scanMode, SCAN_ENTRY_MODES)
    // When neither setting allows any chip, nothing is emitted, so no empty padded row takes up
    // space in the top bar.
    if (identityModes.isEmpty() && scanModes.isEmpty()) return
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
    ) {
        // Identity chips always come before scan chips, each in the order of its list.
        identityModes.forEach { mode ->
            AssistChip(
                onClick = { UrlSchemeHelper.openIdentityCodeByMode(context, mode) },
                label = { Text(mode) },
                leadingIcon = { Icon(Icons.Filled.QrCode, contentDescription = null, modifier = Modifier.size(18.dp)) },
            )
        }
        scanModes.forEach { mode ->
            AssistChip(
                onClick = { UrlSchemeHelper.openScanByMode(context, mode) },
                label = { Text(mode) },
                leadingIcon = { Icon(Icons.Filled.QrCodeScanner, contentDescription = null, modifier = Modifier.size(18.dp)) },
            )
        }
    }
}
