/*
 * Builds the side drawer sheet and the date header used above groups in the picked-up list. Both
 * composables hold no state. The drawer only reports taps through its callbacks, so the caller
 * owns whether the drawer is open and whether the update dialog shows. The update item's wording,
 * red dot and click result all follow the single hasPendingUpdate flag.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 侧边栏：有新版本时在“检查更新”旁显示红点，点击打开更新弹窗
 */
@Composable
internal fun DrawerContent(
    onClose: () -> Unit,
    hasPendingUpdate: Boolean,
    onShowUpdateDialog: () -> Unit,
) {
    ModalDrawerSheet {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 24.dp, end = 8.dp, top = 16.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the title take all the width left over, which pushes the close
            // button to the right end of the row.
            Text("取件码", fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            IconButton(onClick = onClose) { Icon(Icons.Filled.Close, contentDescription = "关闭") }
        }
        // selected is fixed to false, so this item never shows as the current destination. A click
        // always closes the drawer first. It then opens the update dialog only when an update is
        // pending, so with none pending the tap just closes the drawer.
        NavigationDrawerItem(
            icon = { Icon(Icons.Filled.SystemUpdate, contentDescription = null) },
            label = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(if (hasPendingUpdate) "发现新版本" else "已是最新版本")
                    // The 8.dp spacer and the 8.dp red circle together form the dot, and both are
                    // emitted only when an update is pending.
                    if (hasPendingUpdate) {
                        Spacer(Modifier.size(8.dp))
                        Box(Modifier.size(8.dp).background(Color.Red, CircleShape))
                    }
                }
            },
            selected = false,
            onClick = {
                onClose()
                if (hasPendingUpdate) onShowUpdateDialog()
            },
            modifier = Modifier.padding(horizontal = 12.dp),
        )
    }
}

/** 已取列表的日期分组标题 */
@Composable
internal fun DateSectionHeader(date: String, count: Int) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(date, fontWeight = FontWeight.Bold, fontSize = 15.sp, modifier = Modifier.weight(1f))
        // The count is shown exactly as given, for example 3 becomes "3 件". Zero and large numbers
        // get no special wording.
        Text("$count 件", color = Color.Gray, fontSize = 13.sp)
    }
}
