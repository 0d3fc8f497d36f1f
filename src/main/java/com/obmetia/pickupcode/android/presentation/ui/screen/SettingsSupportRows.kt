/*
 * Lays out four settings rows in a full-width column, each followed by a thin divider: three
 * tappable SettingsNavItem rows and one display-only SettingsInfoItem. Clicks are wired to
 * caller-supplied state and the given Context. The first row only sets showFaqDialog to true, so
 * the caller must observe that state to show the dialog and reset it afterwards. The share and
 * feedback rows pass context to shareToWeChat and openXiaohongshu.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Help
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.obmetia.pickupcode.android.R

/**
 * 设置界面内容Composable
 */
@Composable
fun SettingsSupportRows(
    context: Context,
    versionName: String,
    showFaqDialog: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        SettingsNavItem(
            icon = Icons.Default.Help,
            iconTint = Color(0xFF03A9F4),
            text = "常见问题",
            onClick = { showFaqDialog.value = true }
        )
        // Each divider is inset 16.dp on both sides and is 0.5.dp thick, and the same three values
        // repeat after every row.
        Divider(
            modifier = Modifier.padding(horizontal = 16.dp),
            thickness = 0.5.dp,
            color = Color(0xFFF0F0F0)
        )
        SettingsNavItem(
            icon = Icons.Default.Share,
            iconTint = Color(0xFF4CAF50),
            text = "分享给朋友",
            onClick = { shareToWeChat(context) }
        )
        Divider(
            modifier = Modifier.padding(horizontal = 16.dp),
            thickness = 0.5.dp,
            color = Color(0xFFF0F0F0)
        )
        // This row draws a drawable resource instead of a vector icon and passes Color.Unspecified
        // as its tint, unlike the fixed colors of the other rows.
        SettingsNavItem(
            iconPainter = painterResource(id = R.drawable.xiaohongshu),
            iconTint = Color.Unspecified,
            text = "反馈问题",
            onClick = { openXiaohongshu(context) }
        )
        Divider(
            modifier = Modifier.padding(horizontal = 16.dp),
            thickness = 0.5.dp,
            color = Color(0xFFF0F0F0)
        )
        // Shows versionName exactly as passed in and has no click handler.
        SettingsInfoItem(
            icon = Icons.Default.Info,
            iconTint = Color(0xFF9C27B0),
            text = "版本信息",
            info = versionName
        )
        Divider(
            modifier = Modifier.padding(horizontal = 16.dp),
            thickness = 0.5.dp,
            color = Color(0xFFF0F0F0)
        )
    }
}
