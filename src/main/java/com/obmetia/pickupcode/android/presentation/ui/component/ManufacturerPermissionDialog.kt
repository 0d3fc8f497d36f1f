/*
 * Shows a guide dialog that lists the settings this app needs for reading pickup codes from SMS,
 * with an image walkthrough for each item. It also holds helpers that map the device's build brand
 * to a fixed key, display names, permission lists and vendor settings intents.
 * ManufacturerPermissionDialog owns two pieces of remembered state: which row was tapped, and
 * whether the guide is open. A tap on "查看指引" sets both, which composes PermissionGuideDialog with
 * the "GENERAL" key. That key resolves an image through getPermissionGuideImageRes, and closing
 * the guide resets both values. Settings launches fall back to the system app-details page when a
 * vendor intent is null or fails to start.
 */
package com.obmetia.pickupcode.android.presentation.ui.component

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.obmetia.pickupcode.android.R

/**
 * 厂商权限引导弹窗
 * 显示需要开启的权限列表及其设置指引
 * 弹窗不可通过返回键或点击外部关闭
 */
@Composable
fun ManufacturerPermissionDialog(
    visible: Boolean,
    onDismiss: () -> Unit,
    onComplete: () -> Unit
) {
    // The Context is captured during composition so the button lambdas below can start activities
    // and read SharedPreferences.
    val context = LocalContext.current
    // The remember calls sit above the visibility check, so they still run while visible is false
    // and the selected row and guide flag keep their values across hide and show.
    var showGuideDialog by remember { mutableStateOf(false) }
    var selectedPermission by remember { mutableStateOf("") }

    // Returning early draws nothing, including the guide dialog further down, even when
    // showGuideDialog is still true.
    if (!visible) return

    // With back press and outside taps disabled, nothing the user does outside the buttons reaches
    // onDismiss. The confirm button only opens the app-details settings page and leaves this
    // dialog up, so only the dismiss button reports completion.
    AlertDialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false
        ),
        confirmButton = {
            Button(
                onClick = {
                    openAppDetailsSettings(context)
                },
                colors = ButtonDefaults.buttonColors(containerColor = Color.Black)
            ) {
                Text("前往设置")
            }
        },
        dismissButton = {
            TextButton(onClick = { 
                // 标记已显示过弹窗
                context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("manufacturer_permission_confirmed", true)
                    .apply()
                onComplete() 
            }) {
                // The flag is written to the "app_settings" file before onComplete runs. apply()
                // updates the in-memory value at once and writes to disk in the background, so a
                // read right after onComplete already sees true.
                Text("确定", fontWeight = FontWeight.Bold)
            }
        },
        title = {
            Text(
                "系统权限引导",
                fontSize = 18.sp
            )
        },
        text = {
            Column {
                Text(
                    text = "请确保打开以下权限，应用才能正常解析短信取件码：",
                    modifier = Modifier.padding(bottom = 16.dp),
                    fontSize = 15.sp
                )

                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f)
                    )
                ) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        // These four names are exactly the "GENERAL" keys in
                        // getPermissionGuideImageRes, so every row resolves to a non-zero
                        // drawable. Renaming a row here without renaming it there would make that
                        // row show the placeholder instead.
                        listOf("自启动权限", "省电策略设置", "短信权限", "允许通知").forEach { permission ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 4.dp),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(
                                    imageVector = Icons.Default.Circle,
                                    contentDescription = null,
                                    modifier = Modifier.size(6.dp),
                                    tint = Color.Black
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                                Text(
                                    text = permission,
                                    modifier = Modifier.weight(1f),
                                    fontSize = 14.sp
                                )
                                Text(
                                    text = "查看指引",
                                    modifier = Modifier
                                        .clickable {
                                            // The name is stored before the flag flips, so the
                                            // guide dialog's first composition already receives
                                            // the tapped permission rather than the empty default.
                                            selectedPermission = permission
                                            showGuideDialog = true
                                        }
                                        .padding(horizontal = 8.dp, vertical = 4.dp),
                                    color = Color.Blue,
                                    fontSize = 12.sp
                                )
                            }
                        }
                    }
                }

                Spacer(modifier = Modifier.height(16.dp))

                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Info,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = "设置完成后，应用才能正常工作",
                        color = Color.Black,
                        fontSize = 12.sp
                    )
                }
            }
        }
    )

    // 权限引导图片弹窗
    if (showGuideDialog) {
        // The brand is fixed to "GENERAL" rather than taken from getPhoneBrand, so getBrandName
        // falls to its else branch and the title is prefixed with "您的". Its onDismiss clears both
        // state values so the next tap starts fresh.
        PermissionGuideDialog(
            visible = showGuideDialog,
            phoneBrand = "GENERAL",
            permissionName = selectedPermission,
            onDismiss = { 
                showGuideDialog = false 
                selectedPermission = ""
            }
        )
    }
}

/**
 * 获取手机品牌名称
 */
private fun getPhoneBrand(): String {
    // Both values are uppercased, so a mixed-case build value still matches the uppercase keys
    // below.
    val brand = Build.BRAND.uppercase()
    val manufacturer = Build.MANUFACTURER.uppercase()

    // Branches are tested top to bottom and the first match wins. A device whose BRAND contains
    // "HONOR" but whose MANUFACTURER contains "HUAWEI" returns "HUAWEI", because that branch comes
    // first. Anything unmatched returns "UNKNOWN".
    return when {
        brand.contains("XIAOMI") ||
        brand.contains("REDMI") ||
        manufacturer.contains("XIAOMI") -> "XIAOMI"
        
        brand.contains("HUAWEI") ||
        manufacturer.contains("HUAWEI") -> "HUAWEI"
        
        brand.contains("OPPO") ||
        manufacturer.contains("OPPO") -> "OPPO"
        
        brand.contains("VIVO") ||
        manufacturer.contains("VIVO") -> "VIVO"
        
        brand.contains("SAMSUNG") ||
        manufacturer.contains("SAMSUNG") -> "SAMSUNG"
        
        brand.contains("ONEPLUS") ||
        manufacturer.contains("ONEPLUS") -> "ONEPLUS"
        
        brand.contains("HONOR") ||
        manufacturer.contains("HONOR") -> "HONOR"
        
        brand.contains("REALME") ||
        manufacturer.contains("REALME") -> "REALME"
        
        else -> "UNKNOWN"
    }
}

/**
 * 获取品牌显示名称
 */
private fun getBrandName(brand: String): String {
    // Maps a key from getPhoneBrand, or "GENERAL", to the prefix used in the guide title.
    // "UNKNOWN", "GENERAL" and any other string get the generic "您的".
    return when (brand) {
        "XIAOMI" -> "小米"
        "HUAWEI" -> "华为"
        "OPPO" -> "OPPO"
        "VIVO" -> "vivo"
        "SAMSUNG" -> "三星"
        "ONEPLUS" -> "一加"
        "HONOR" -> "荣耀"
        "REALME" -> "realme"
        else -> "您的"
    }
}

/**
 * 获取需要设置的权限列表
 */
private fun getRequiredPermissions(brand: String): List<String> {
    // For each brand, the names listed here are the same strings getPermissionGuideImageRes
    // matches as inner keys for that brand. The else list is returned for "UNKNOWN" and any other
    // key.
    return when (brand) {
        "XIAOMI" -> listOf("自启动权限", "省电策略设置", "短信权限")
        "HUAWEI" -> listOf("自启动管理", "电池优化设置", "锁屏清理设置")
        "OPPO" -> listOf("自启动权限", "应用冻结设置", "后台运行权限")
        "VIVO" -> listOf("自启动权限", "后台高耗电设置", "应用管理权限")
        "SAMSUNG" -> listOf("电池优化设置", "后台应用限制")
        "ONEPLUS" -> listOf("自启动权限", "电池优化设置")
        "HONOR" -> listOf("自启动管理", "智能省电设置")
        "REALME" -> listOf("自启动权限", "后台冻结设置")
        else -> listOf("电池优化设置", "后台运行权限")
    }
}

/**
 * 打开手机设置页
 */
private fun openPhoneSettings(context: Context, brand: String) {
    // Intent construction and the launch share one try, so an exception from either ends in the
    // app-details page.
    try {
        val intent = when (brand) {
            "XIAOMI" -> getXiaomiSettingsIntent(context)
            "HUAWEI" -> getHuaweiSettingsIntent(context)
            "OPPO" -> getOppoSettingsIntent(context)
            "VIVO" -> getVivoSettingsIntent(context)
            "SAMSUNG" -> getSamsungSettingsIntent(context)
            "ONEPLUS" -> getOnePlusSettingsIntent(context)
            "HONOR" -> getHonorSettingsIntent(context)
            "REALME" -> getRealmeSettingsIntent(context)
            else -> getDefaultSettingsIntent(context)
        }
        
        // A null intent goes straight to app details. A non-null one whose action no installed
        // activity handles makes startActivity throw ActivityNotFoundException, which the catch
        // below turns into the same fallback.
        intent?.let { context.startActivity(it) } ?: openAppDetailsSettings(context)
    } catch (e: Exception) {
        // The fallback is not guarded, so if opening app details also throws, the exception leaves
        // this function.
        openAppDetailsSettings(context)
    }
}

private fun getXiaomiSettingsIntent(context: Context): Intent? {
    return try {
        // This is the only vendor intent that names an explicit component, given as a package and
        // an activity class. It passes this app's package name as an extra so the target page can
        // pick the app.
        Intent("miui.intent.action.APP_PERM_EDITOR").apply {
            setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity")
            putExtra("extra_pkgname", context.packageName)
        }
    } catch (e: Exception) { null }
}

private fun getHuaweiSettingsIntent(context: Context): Intent? {
    return try {
        // Creating an Intent from an action string only stores fields, so the catch in these
        // builders returns null only if construction itself throws. An action the device lacks
        // shows up only later, at startActivity.
        Intent("huawei.intent.action.HSM_BOOTAPP_MANAGER")
    } catch (e: Exception) { null }
}

private fun getOppoSettingsIntent(context: Context): Intent? {
    return try {
        Intent("com.oppo.safe.permission.startup.STARTUP_APP_MANAGER")
    } catch (e: Exception) { null }
}

private fun getVivoSettingsIntent(context: Context): Intent? {
    return try {
        Intent("com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity")
    } catch (e: Exception) { null }
}

private fun getSamsungSettingsIntent(context: Context): Intent? {
    return try {
        Intent("com.samsung.android.sm.ACTION_BATTERY_OPTIMIZATION_DETAILS").apply {
            // The package: URI carries this app's package name as data; Uri.parse of "package:"
            // plus the name yields the same form that Uri.fromParts builds in the default helper.
            data = Uri.parse("package:${context.packageName}")
        }
    } catch (e: Exception) { null }
}

private fun getOnePlusSettingsIntent(context: Context): Intent? {
    return try {
        Intent("com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity")
    } catch (e: Exception) { null }
}

private fun getHonorSettingsIntent(context: Context): Intent? {
    return try {
        Intent("com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")
    } catch (e: Exception) { null }
}

private fun getRealmeSettingsIntent(context: Context): Intent? {
    return try {
        Intent("com.coloros.safecenter.startupapp.StartupAppListActivity")
    } catch (e: Exception) { null }
}

private fun getDefaultSettingsIntent(context: Context): Intent {
    // Builds the same app-details intent as openAppDetailsSettings but returns it, so
    // openPhoneSettings can launch it through its shared try.
    return Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        data = Uri.fromParts("package", context.packageName, null)
    }
}

private fun openAppDetailsSettings(context: Context) {
    // fromParts with a null fragment yields a URI such as package:com.obmetia.pickupcode.android,
    // which the settings action reads to pick which app's details to show.
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        data = Uri.fromParts("package", context.packageName, null)
    }
    // This launch has no try/catch of its own. When openPhoneSettings calls it from its catch, an
    // exception here propagates to that function's caller.
    context.startActivity(intent)
}

/**
 * 获取权限引导步骤图片资源
 */
private fun getPermissionGuideImageRes(phoneBrand: String, permissionName: String): Int {
    // 0 means no image and makes PermissionGuideDialog draw its placeholder card. For example,
    // ("GENERAL", "允许通知") returns the notification drawable. ("HUAWEI", "自启动管理"), an unknown
    // permission name, or an unknown brand all return 0. The "GENERAL" branch reuses three
    // drawables that are also returned under the "XIAOMI" key.
    return when (phoneBrand) {
        "XIAOMI" -> when (permissionName) {
            "自启动权限" -> R.drawable.guide_xiaomi_autostart
            "省电策略设置" -> R.drawable.guide_xiaomi_battery
            "短信权限" -> R.drawable.guide_xiaomi_sms
            else -> 0
        }
        "HUAWEI" -> when (permissionName) {
            "自启动管理" -> 0
            "电池优化设置" -> 0
            "锁屏清理设置" -> 0
            else -> 0
        }
        "OPPO" -> when (permissionName) {
            "自启动权限" -> 0
            "应用冻结设置" -> 0
            "后台运行权限" -> 0
            else -> 0
        }
        "VIVO" -> when (permissionName) {
            "自启动权限" -> 0
            "后台高耗电设置" -> 0
            "应用管理权限" -> 0
            else -> 0
        }
        "SAMSUNG" -> when (permissionName) {
            "电池优化设置" -> 0
            "后台应用限制" -> 0
            else -> 0
        }
        "ONEPLUS" -> when (permissionName) {
            "自启动权限" -> 0
            "电池优化设置" -> 0
            else -> 0
        }
        "HONOR" -> when (permissionName) {
            "自启动管理" -> 0
            "智能省电设置" -> 0
            else -> 0
        }
        "REALME" -> when (permissionName) {
            "自启动权限" -> 0
            "后台冻结设置" -> 0
            else -> 0
        }
        "GENERAL" -> when (permissionName) {
            "省电策略设置" -> R.drawable.guide_xiaomi_battery
            "允许通知" -> R.drawable.guide_general_notification
            "短信权限" -> R.drawable.guide_xiaomi_sms
            "自启动权限" -> R.drawable.guide_xiaomi_autostart
            else -> 0
        }
        else -> 0
    }
}

/**
 * 权限引导图片弹窗
 */
@Composable
fun PermissionGuideDialog(
    visible: Boolean,
    phoneBrand: String,
    permissionName: String,
    onDismiss: () -> Unit
) {
    // The caller already checks showGuideDialog, and this check also covers callers that keep the
    // dialog composed and toggle visible.
    if (!visible) return
    
    // The resource id is resolved on each recomposition from the two strings, so changing either
    // one switches the image on the next frame.
    val imageResId = getPermissionGuideImageRes(phoneBrand, permissionName)
    
    // Unlike the parent dialog, back press and outside taps close this one. All three exits,
    // including the close icon and the done button, call the same onDismiss.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true
        )
    ) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            shape = RoundedCornerShape(16.dp)
        ) {
            Column(
                modifier = Modifier.padding(16.dp)
            ) {
                // 标题
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The title is the brand prefix joined directly to the permission name with no
                    // separator. With "GENERAL" and "短信权限" it reads "您的短信权限".
                    Text(
                        text = "${getBrandName(phoneBrand)}${permissionName}",
                        color = Color.Black,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                    IconButton(onClick = onDismiss) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = "关闭",
                            tint = MaterialTheme.colorScheme.onSurface
                        )
                    }
                }
                
                Spacer(modifier = Modifier.height(8.dp))
                
                // 图片
                if (imageResId != 0) {
                    // heightIn caps tall guide images at 400dp while letting shorter ones keep
                    // their natural height. The placeholder in the else branch is fixed at 200dp
                    // instead.
                    Image(
                        painter = painterResource(imageResId),
                        contentDescription = "权限设置指引",
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 400.dp)
                    )
                } else {
                    // 占位
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(200.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f)
                        )
                    ) {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Icon(
                                    imageVector = Icons.Default.Image,
                                    contentDescription = null,
                                    modifier = Modifier.size(48.dp),
                                    tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f)
                                )
                                Spacer(modifier = Modifier.height(8.dp))
                                Text(
                                    text = "图片已就绪，开发者待填充",
                                    fontSize = 14.sp,
                                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f)
                                )
                            }
                        }
                    }
                }
                
                Spacer(modifier = Modifier.height(16.dp))
                
                // The done button is the same close path as the icon, so the parent sees no
                // difference between the two.
                Button(
                    onClick = onDismiss,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Black)
                ) {
                    Text("完成")
                }
            }
        }
    }
}
