/*
 * Shows the settings page as a scrolling column of cards for the account, PRO and promotion
 * entries, the preference rows and the support rows. It keeps the dialog flags that those rows
 * set, and draws each dialog on top of the page when its flag is on. Values are read from the view
 * model's uiState, and every change goes back through view model setters. Permission check events
 * from the view model are handled by requesting the notification permission, or by opening the
 * app's system settings, and are then cleared. The shared row composables, the option dialog and a
 * snapping number wheel for the reminder time are also defined here.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.snapping.SnapPosition
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obmetia.pickupcode.android.domain.model.User
import com.obmetia.pickupcode.android.presentation.viewmodel.PermissionCheckEvent
import com.obmetia.pickupcode.android.presentation.viewmodel.SettingsViewModel

/**
 * Log tag for the permission result, the share failure and the web fallback below.
 */
private const val TAG = "SettingsScreen"

/** 首页身份码入口的选项，与 UrlSchemeHelper.openIdentityCodeByMode 识别的值一致 */
private val QR_CODE_DISPLAY_MODES = listOf("全部展示", "淘宝身份码", "菜鸟身份码", "拼多多身份码", "不展示")

/** 扫一扫的选项，即 SettingsRepository.supportedScanModes 的五个值 */
private val SCAN_MODES = listOf("全部展示", "淘宝扫一扫", "微信扫一扫", "拼多多扫一扫", "不展示")

/** 历史记录保留选项；"N天" 由 PickupCodeRepositoryImpl.syncData 按天数清理 */
private val HISTORY_RETENTIONS = listOf("7天", "30天", "90天", "不删除")

/**
 * Settings screen: account, subscription and promotion entries, the settings card
 * ([SettingsPreferenceRows]) and the support card ([SettingsSupportRows]). It owns the
 * dialog flags the rows set, and answers the view model's permission check events.
 *
 * @param currentUser the user from WeChatHelper.currentUser; a user not bound to WeChat is shown
 * as not logged in.
 * @param onLogout called from the "退出登录" row (the host calls WeChatHelper.logout()).
 * @param fromBottomTab true when the screen is shown as a tab, which has no back arrow.
 */
@Composable
fun SettingsScreen(
    viewModel: SettingsViewModel,
    isProUser: Boolean,
    onNavigateToSubscription: () -> Unit,
    versionName: String,
    currentUser: User?,
    onNavigateToLogin: () -> Unit,
    onNavigateToActivityPromotion: () -> Unit,
    onLogout: () -> Unit,
    fromBottomTab: Boolean,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    // Held as a State rather than delegated, because the preference rows receive the State object
    // itself.
    val uiState = viewModel.uiState.collectAsState()
    val permissionCheckEvent by viewModel.permissionCheckEvent.collectAsState()

    val showNotificationInfoDialog = remember { mutableStateOf(false) }
    val showTimePickerDialog = remember { mutableStateOf(false) }
    val showQrCodeDialog = remember { mutableStateOf(false) }
    val showScanDialog = remember { mutableStateOf(false) }
    val showHistoryDialog = remember { mutableStateOf(false) }
    val showFaqDialog = remember { mutableStateOf(false) }

    // 记录发起权限申请的开关，授权后重新开启它
    val pendingPermissionEvent = remember { mutableStateOf<PermissionCheckEvent?>(null) }
    // Handles the result of the runtime permission request. A grant turns the pending switch back
    // on, while a denial leaves it off.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        Log.d(TAG, "通知权限申请结果: $granted")
        if (granted) {
            when (pendingPermissionEvent.value) {
                PermissionCheckEvent.NOTIFICATION_PERMISSION_REQUIRED -> viewModel.setNotificationEnabled(true)
                PermissionCheckEvent.REMINDER_PERMISSION_REQUIRED -> viewModel.setReminderEnabled(true)
                else -> Unit
            }
        }
        // The pending event is cleared whether or not permission was granted, so a later result
        // cannot re-enable an old switch.
        pendingPermissionEvent.value = null
    }

    // Runs again each time the event value changes. A null value means there is nothing to handle.
    LaunchedEffect(permissionCheckEvent) {
        val event = permissionCheckEvent ?: return@LaunchedEffect
        when (event) {
            PermissionCheckEvent.NOTIFICATION_PERMISSION_REQUIRED,
            PermissionCheckEvent.REMINDER_PERMISSION_REQUIRED -> {
                pendingPermissionEvent.value = event
                // Both the notification switch and the reminder switch request the same
                // POST_NOTIFICATIONS permission; the event is stored first so the result callback
                // knows which switch to turn on.
                permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
            PermissionCheckEvent.NOTIFICATION_SETTINGS_REQUIRED,
            PermissionCheckEvent.REMINDER_SETTINGS_REQUIRED -> {
                // 通知被系统关闭，跳转到应用详情页开启
                Toast.makeText(context, "请在系统设置中开启通知", Toast.LENGTH_SHORT).show()
                // Opens the system details page for this app's package, where notifications can be
                // turned back on.
                context.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        data = Uri.fromParts("package", context.packageName, null)
                    },
                )
            }
        }
        // Asks the view model to clear the event once it is handled. If the value returns to null,
        // a later identical event changes the key and runs this effect again.
        viewModel.clearPermissionCheckEvent()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("设置", fontWeight = FontWeight.Medium) },
                navigationIcon = {
                    if (!fromBottomTab) {
                        IconButton(onClick = onBack) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFFF5F5F5)),
            )
        },
        containerColor = Color(0xFFF5F5F5),
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SettingsCard {
                // 仅绑定微信的用户算已登录，本机匿名用户显示登录入口
                if (currentUser != null && currentUser.isWeChatBound()) {
                    // Only WeChat-bound users get the nickname row and the logout row; a null or
                    // unbound user sees the login row.
                    SettingsInfoItem(
                        icon = Icons.Default.AccountCircle,
                        iconTint = Color(0xFF07C160),
                        text = "微信账号",
                        info = currentUser.nickname,
                    )
                    SettingsDivider()
                    SettingsNavItem(
                        text = "退出登录",
                        onClick = onLogout,
                        iconTint = Color(0xFFF44336),
                        icon = Icons.AutoMirrored.Filled.Logout,
                    )
                } else {
                    SettingsNavItem(
                        text = "微信登录",
                        onClick = onNavigateToLogin,
                        iconTint = Color(0xFF07C160),
                        icon = Icons.Default.AccountCircle,
                    )
                }
            }
            SettingsCard {
                // The same row opens the subscription screen in both states; only its label
                // changes with isProUser.
                SettingsNavItem(
                    text = if (isProUser) "PRO 会员" else "升级 PRO",
                    onClick = onNavigateToSubscription,
                    iconTint = Color(0xFFFFB300),
                    icon = Icons.Default.WorkspacePremium,
                )
                SettingsDivider()
                SettingsNavItem(
                    text = "限时活动",
                    onClick = onNavigateToActivityPromotion,
                    iconTint = Color(0xFFE91E63),
                    icon = Icons.Default.CardGiftcard,
                )
            }
            SettingsCard {
                // The rows are built by a helper object and invoked with this card's ColumnScope.
                // They receive the dialog flags they set, the view model and the uiState.
                SettingsPreferenceRows(
                    isProUser = isProUser,
                    viewModel = viewModel,
                    onNavigateToSubscription = onNavigateToSubscription,
                    showNotificationInfoDialog = showNotificationInfoDialog,
                    uiState = uiState,
                    showTimePickerDialog = showTimePickerDialog,
                    showQrCodeDialog = showQrCodeDialog,
                    showScanDialog = showScanDialog,
                    showHistoryDialog = showHistoryDialog,
                )(this)
            }
            SettingsCard {
                // Support rows get the context and the FAQ flag, so they can open apps and the FAQ
                // dialog.
                SettingsSupportRows(context, versionName, showFaqDialog)
            }
        }
    }

    if (showNotificationInfoDialog.value) {
        AlertDialog(
            onDismissRequest = { showNotificationInfoDialog.value = false },
            title = { Text("待取件通知说明") },
            text = { Text("开启后，收到取件短信时会发送通知，提醒您及时取件。需要允许应用发送通知。") },
            confirmButton = {
                TextButton(onClick = { showNotificationInfoDialog.value = false }) { Text("知道了") }
            },
        )
    }

    if (showTimePickerDialog.value) {
        // 从 "每天 HH:mm 提醒" 中取出当前时间作为初始值
        val match = Regex("""(\d{1,2}):(\d{2})""").find(uiState.value.reminderTime)
        // The first h:mm found in the reminder text becomes the wheel's start. For example, "每天
        // 7:05 提醒" gives 7 and 5, and text without a match falls back to 18:00.
        ReminderTimePickerDialog(
            initialHour = match?.groupValues?.get(1)?.toInt() ?: 18,
            initialMinute = match?.groupValues?.get(2)?.toInt() ?: 0,
            onConfirm = { hour, minute ->
                viewModel.setReminderTime(hour, minute)
                showTimePickerDialog.value = false
            },
            onDismiss = { showTimePickerDialog.value = false },
        )
    }

    if (showQrCodeDialog.value) {
        // Each option dialog writes the choice through the view model and then closes. The
        // highlighted option is found by exact string match, so a stored value that is not in the
        // list highlights nothing.
        SettingsOptionDialog(
            title = "首页身份码入口展示",
            options = QR_CODE_DISPLAY_MODES,
            selected = uiState.value.qrCodeDisplayMode,
            onSelect = {
                viewModel.setQrCodeDisplayMode(it)
                showQrCodeDialog.value = false
            },
            onDismiss = { showQrCodeDialog.value = false },
        )
    }

    if (showScanDialog.value) {
        SettingsOptionDialog(
            title = "扫一扫",
            options = SCAN_MODES,
            selected = uiState.value.scanMode,
            onSelect = {
                viewModel.setScanMode(it)
                showScanDialog.value = false
            },
            onDismiss = { showScanDialog.value = false },
        )
    }

    if (showHistoryDialog.value) {
        // The retention options are strings, and the day values are passed on as they are.
        SettingsOptionDialog(
            title = "历史记录保留",
            options = HISTORY_RETENTIONS,
            selected = uiState.value.historyRetention,
            onSelect = {
                viewModel.setHistoryRetention(it)
                showHistoryDialog.value = false
            },
            onDismiss = { showHistoryDialog.value = false },
        )
    }

    // Viewing the FAQ closes the dialog first and then opens SupportLinks.FAQ through the URI
    // handler.
    if (showFaqDialog.value) {
        AlertDialog(
            onDismissRequest = { showFaqDialog.value = false },
            title = { Text("常见问题") },
            text = { Text("使用中遇到问题？点击“查看”阅读常见问题解答。") },
            confirmButton = {
                TextButton(
                    onClick = {
                        showFaqDialog.value = false
                        uriHandler.openUri(SupportLinks.FAQ)
                    },
                ) { Text("查看") }
            },
            dismissButton = {
                TextButton(onClick = { showFaqDialog.value = false }) { Text("关闭") }
            },
        )
    }
}

@Composable
private fun SettingsCard(content: @Composable ColumnScope.() -> Unit) {
    // A white, rounded, full-width card whose content lays out as a column, which is why the rows
    // inside it get a ColumnScope.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        content = content,
    )
}

@Composable
private fun SettingsDivider() {
    // Inset by 16 dp on each side so that it lines up with the row padding.
    Divider(
        modifier = Modifier.padding(horizontal = 16.dp),
        thickness = 0.5.dp,
        color = Color(0xFFF0F0F0),
    )
}

@Composable
private fun ProBadge(label: String) {
    // Small amber label that is placed right after a row title.
    Text(
        text = label,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        color = Color.White,
        modifier = Modifier
            .padding(start = 6.dp)
            .background(Color(0xFFFFB300), RoundedCornerShape(4.dp))
            .padding(horizontal = 4.dp, vertical = 1.dp),
    )
}

/**
 * A settings row with a switch; proLabel adds a badge after the title and infoIcon an icon that
 * calls onInfoClick. The switch carries the title as its content description.
 */
@Composable
fun SettingsSwitchItem(
    icon: ImageVector,
    iconColor: Color,
    title: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    proLabel: String? = null,
    infoIcon: ImageVector? = null,
    infoIconColor: Color = Color.Gray,
    hintTitle: String? = null,
    onInfoClick: (() -> Unit)? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = iconColor, modifier = Modifier.size(24.dp))
        Spacer(modifier = Modifier.width(12.dp))
        Text(text = title, fontSize = 16.sp, color = Color(0xFF333333))
        if (proLabel != null) {
            ProBadge(proLabel)
        }
        if (infoIcon != null) {
            // The info icon appears only when infoIcon is given. Tapping it calls onInfoClick if
            // that is set, and does nothing otherwise.
            IconButton(onClick = { onInfoClick?.invoke() }, modifier = Modifier.size(32.dp)) {
                Icon(infoIcon, contentDescription = hintTitle, tint = infoIconColor, modifier = Modifier.size(18.dp))
            }
        }
        // A weighted spacer pushes the switch to the end of the row, whatever the title length.
        Spacer(modifier = Modifier.weight(1f))
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            modifier = Modifier.semantics { contentDescription = title },
        )
    }
}

/**
 * The reminder row: a switch for the reminder and, under the title, the reminder time, which
 * calls onTimeClick when tapped.
 */
@Composable
fun ReminderSettingItem(
    icon: ImageVector,
    iconColor: Color,
    title: String,
    time: String,
    showBadge: Boolean,
    enabled: Boolean,
    onEnabledChange: (Boolean) -> Unit,
    onTimeClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = iconColor, modifier = Modifier.size(24.dp))
        Spacer(modifier = Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(text = title, fontSize = 16.sp, color = Color(0xFF333333))
                if (showBadge) {
                    ProBadge("PRO")
                }
            }
            // The time stays tappable when the reminder is off; only its colour shows whether the
            // reminder is on.
            Text(
                text = time,
                fontSize = 13.sp,
                color = if (enabled) Color(0xFF2196F3) else Color.Gray,
                modifier = Modifier
                    .clickable(onClick = onTimeClick)
                    .padding(top = 4.dp),
            )
        }
        Switch(
            checked = enabled,
            onCheckedChange = onEnabledChange,
            modifier = Modifier.semantics { contentDescription = title },
        )
    }
}

/** A row showing the current value of an option; tapping it calls onClick. */
@Composable
fun SettingsSelectItem(
    icon: ImageVector,
    iconColor: Color,
    title: String,
    value: String,
    onClick: () -> Unit,
) {
    // The whole row is the click target, with the padding inside the clickable area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = iconColor, modifier = Modifier.size(24.dp))
        Spacer(modifier = Modifier.width(12.dp))
        Text(text = title, fontSize = 16.sp, color = Color(0xFF333333), modifier = Modifier.weight(1f))
        Text(text = value, fontSize = 14.sp, color = Color.Gray)
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = Color.LightGray)
    }
}

/** A link row with either a vector icon or a painter. */
@Composable
fun SettingsNavItem(
    text: String,
    onClick: () -> Unit,
    iconTint: Color,
    icon: ImageVector? = null,
    iconPainter: Painter? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A vector icon takes precedence over the painter. With neither, only the spacer stays, so
        // the text keeps the same indent.
        if (icon != null) {
            Icon(icon, contentDescription = null, tint = iconTint, modifier = Modifier.size(24.dp))
        } else if (iconPainter != null) {
            Icon(iconPainter, contentDescription = null, tint = iconTint, modifier = Modifier.size(24.dp))
        }
        Spacer(modifier = Modifier.width(12.dp))
        Text(text = text, fontSize = 16.sp, color = Color(0xFF333333), modifier = Modifier.weight(1f))
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = Color.LightGray)
    }
}

/** A row that only shows info next to its label. */
@Composable
fun SettingsInfoItem(
    icon: ImageVector,
    iconTint: Color,
    text: String,
    info: String,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = iconTint, modifier = Modifier.size(24.dp))
        Spacer(modifier = Modifier.width(12.dp))
        Text(text = text, fontSize = 16.sp, color = Color(0xFF333333), modifier = Modifier.weight(1f))
        Text(text = info, fontSize = 14.sp, color = Color.Gray)
    }
}

/** Shares a recommendation text to WeChat; without WeChat a toast says so. */
fun shareToWeChat(context: Context) {
    // setPackage limits the share to the WeChat app, so when it is not installed startActivity
    // throws ActivityNotFoundException instead of showing a chooser.
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, "推荐一个自动整理快递取件码的应用，收到取件短信就能一键查看取件码，快来试试吧！")
        setPackage("com.tencent.mm")
    }
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        Log.e(TAG, "未安装微信，无法分享", e)
        Toast.makeText(context, "未安装微信", Toast.LENGTH_SHORT).show()
    }
}

/** Opens Xiaohongshu for feedback, or its web site when the app is not installed. */
fun openXiaohongshu(context: Context) {
    try {
        // First tries the app's own URI scheme. When no activity handles it, the web page is
        // opened, and if that also fails only a toast is shown.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("xhsdiscover://home")))
    } catch (e: ActivityNotFoundException) {
        Log.d(TAG, "未安装小红书，打开网页版")
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.xiaohongshu.com")))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, "无法打开小红书", Toast.LENGTH_SHORT).show()
        }
    }
}

@Composable
private fun SettingsOptionDialog(
    title: String,
    options: List<String>,
    selected: String,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Picking a row calls onSelect, and the caller decides whether to close the dialog. The only
    // button cancels without changing the value.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                options.forEach { option ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .selectable(
                                selected = option == selected,
                                onClick = { onSelect(option) },
                                role = Role.RadioButton,
                            )
                            .padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The radio button has no click handler of its own, so the selectable row
                        // is the single tap target and carries the radio role.
                        RadioButton(selected = option == selected, onClick = null)
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(option, fontSize = 16.sp)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("取消") }
        },
    )
}

@Composable
private fun ReminderTimePickerDialog(
    initialHour: Int,
    initialMinute: Int,
    onConfirm: (hour: Int, minute: Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // Each list holds its own indices as values (hours[i] == i), which is why the initial hour and
    // minute can be passed to the wheels directly as indices.
    val hours = remember { (0..23).toList() }
    val minutes = remember { (0..59).toList() }
    // Holds the wheels' latest picks. Confirm passes them on, while dismissing discards them.
    var hour by remember { mutableIntStateOf(initialHour) }
    var minute by remember { mutableIntStateOf(initialMinute) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("选择提醒时间") },
        text = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Wheel callbacks give an index, which is mapped back to its value through the
                // list.
                TimeWheel(hours, initialHour, { hour = hours[it] }, Modifier.width(64.dp))
                Text(":", fontSize = 24.sp, modifier = Modifier.padding(horizontal = 8.dp))
                TimeWheel(minutes, initialMinute, { minute = minutes[it] }, Modifier.width(64.dp))
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(hour, minute) }) { Text("确定") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消") }
        },
    )
}

/**
 * A wheel of numbers: five rows high, the middle row is the selection. Scrolling snaps a row to
 * the middle and selects it (through [SelectionCollector]); tapping a row selects it and scrolls
 * it to the middle.
 */
@Composable
private fun TimeWheel(
    items: List<Int>,
    initialIndex: Int,
    onSelectionChanged: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val itemHeight = 40.dp
    // Selected index shared by the item content, the scroll collector and the scroll-to effect
    // below.
    val currentSelectedIndex = remember { mutableStateOf(initialIndex) }
    // Starts with the initial item first, which puts it in the middle row because of the two rows
    // of top padding.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = initialIndex)
    // Built once for each item list from the shared selection state and the callback.
    val itemContent = remember(items) {
        IndexedItemContent(items, itemHeight, currentSelectedIndex, onSelectionChanged)
    }
    // 上下各留两行空白，停止滚动时第一个可见行就在中间
    LaunchedEffect(listState) {
        // Emits null while a scroll is running and the first visible index once it stops, so only
        // resting positions reach the collector.
        snapshotFlow { if (listState.isScrollInProgress) null else listState.firstVisibleItemIndex }
            .collect(SelectionCollector(items, onSelectionChanged, currentSelectedIndex))
    }
    // 点击选中后滚动到中间
    LaunchedEffect(currentSelectedIndex.value) {
        // Scrolls only when the list is not already there, so a selection made by scrolling does
        // not trigger a second animation.
        if (listState.firstVisibleItemIndex != currentSelectedIndex.value) {
            listState.animateScrollToItem(currentSelectedIndex.value)
        }
    }
    // The wheel is five 40 dp rows (200 dp) tall, with 80 dp of padding above and below so that
    // the first and last values can reach the middle row.
    LazyColumn(
        state = listState,
        flingBehavior = rememberSnapFlingBehavior(listState, SnapPosition.Center),
        contentPadding = PaddingValues(vertical = itemHeight * 2),
        modifier = modifier.height(itemHeight * 5),
    ) {
        // Each row is keyed by its number; the numbers in each list are distinct.
        items(count = items.size, key = IndexedItemKey({ _, item -> item }, items), contentType = IndexedNullContentType(items)) { index ->
            itemContent(this, index)
        }
    }
}
