/*
 * Handles incoming SMS broadcasts by decoding the raw PDUs on an IO coroutine, joining them into
 * one message and, if the parser accepts it as a pickup message, storing the extracted codes. For
 * such messages it also shows notifications, records usage for the current user and refreshes
 * widgets and in-app listeners. goAsync keeps the broadcast alive while the coroutine runs, and
 * each branch of onReceive for the SMS action ends by calling finish on that pending result once.
 * Device-maker flags add fixed delays and extra decode attempts for some brands while decoding.
 * checkManufacturerPermissions only logs per-brand setting hints and is not called from the
 * receiving path.
 */
package com.obmetia.pickupcode.android.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.telephony.SmsMessage
import android.util.Log
import com.obmetia.pickupcode.android.data.local.DatabaseSingleton
import com.obmetia.pickupcode.android.data.local.SettingsRepository
import com.obmetia.pickupcode.android.data.repository.PickupCodeRepositoryImpl
import com.obmetia.pickupcode.android.domain.usecase.SMSParserUseCase
import com.obmetia.pickupcode.android.util.NotificationManager
import com.obmetia.pickupcode.android.util.SmsUsageManager
import com.obmetia.pickupcode.android.util.WeChatHelper
import com.obmetia.pickupcode.android.widget.AllWidgetUpdateHelperOptimized
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class SMSReceiver : BroadcastReceiver() {
    
    /**
     * The scope is not tied to any lifecycle and nothing here cancels it; the only bound on
     * launched work is that finish is called when it ends.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO)
    
    override fun onReceive(context: Context, intent: Intent) {
        Log.d("SMSReceiver", "onReceive called with action: ${intent.action}")
        // Any other action returns without calling goAsync, so there is no pending result to
        // finish on that path.
        if (intent.action == "android.provider.Telephony.SMS_RECEIVED") {
            // 使用 goAsync() 延长广播接收器生命周期
            val pendingResult = goAsync()
            // From here every branch must reach pendingResult.finish(), including the null-extras
            // and null-pdus cases.
            val bundle = intent.extras
            Log.d("SMSReceiver", "Bundle: $bundle")
            
            if (bundle != null) {
                // The "pdus" extra is expected to hold one raw byte array per PDU; the safe cast
                // yields null when the key is absent or holds another type, which leads to the
                // finish call in the else branch.
                val pdus = bundle.get("pdus") as? Array<*>
                Log.d("SMSReceiver", "PDUs count: ${pdus?.size}")
                
                if (pdus != null) {
                    // 使用协程处理异步任务
                    coroutineScope.launch {
                        try {
                            // Runs on an IO thread; the finally block releases the broadcast even
                            // if decoding or saving throws.
                            processSmsMessages(context, pdus, bundle)
                        } finally {
                            // 完成异步操作，让系统知道广播接收器可以被销毁了
                            pendingResult.finish()
                        }
                    }
                } else {
                    pendingResult.finish()
                }
            } else {
                // 如果没有数据，仍需调用finish
                pendingResult.finish()
            }
        }
    }
    
    /**
     * Every PDU in the broadcast is decoded on its own and the bodies are joined in order, so a
     * long message split into several PDUs is parsed once as a whole. A failure on one PDU is
     * logged and the loop moves on to the next.
     */
    private suspend fun processSmsMessages(context: Context, pdus: Array<*>, bundle: Bundle) {
        // The "format" extra names the PDU encoding; when it is null or empty the single-argument
        // createFromPdu is used instead.
        val format = bundle.getString("format")
        val manufacturer = Build.MANUFACTURER.lowercase()
        val brand = Build.BRAND.lowercase()
        
        // 扩展特殊厂商处理逻辑
        val isOnePlus = manufacturer.contains("oneplus") || brand.contains("oneplus")
        // Unlike the other flags, isXiaomi looks only at the manufacturer string, and the "mi"
        // test is a plain substring match; the flags are not exclusive, so a device can set more
        // than one.
        val isXiaomi = manufacturer.contains("xiaomi") || manufacturer.contains("mi")
        val isOPPO = manufacturer.contains("oppo") || brand.contains("oppo")
        val isVIVO = manufacturer.contains("vivo") || brand.contains("vivo")
        
        Log.d("SMSReceiver", "处理短信，厂商: $manufacturer, 品牌: $brand")
        Log.d("SMSReceiver", "一加: $isOnePlus, 小米: $isXiaomi, OPPO: $isOPPO, VIVO: $isVIVO")
        
        // Holds one (body, sender) pair per decoded PDU, in PDU order; only non-empty bodies are
        // ever added.
        val parts = mutableListOf<Pair<String, String?>>()
        for (pdu in pdus) {
            try {
                // 有格式信息时按格式解析
                val sms = if (!format.isNullOrEmpty()) {
                    // The cast throws for a non-ByteArray element; that exception lands in the
                    // outer catch, whose retry repeats the same cast and fails again into the
                    // inner catch.
                    SmsMessage.createFromPdu(pdu as ByteArray, format)
                } else {
                    // 降级处理，尝试默认方式
                    SmsMessage.createFromPdu(pdu as ByteArray)
                }
                
                val messageBody = sms?.messageBody
                val sender = sms?.originatingAddress
                
                Log.d("SMSReceiver", "收到短信: $messageBody, 发送者: $sender, 格式: $format")
                
                if (!messageBody.isNullOrEmpty()) {
                    // 为不同厂商添加不同的处理延迟
                    when {
                        isOnePlus -> {
                            delay(100)  // 一加延迟略长
                            Log.d("SMSReceiver", "一加手机延迟处理")
                        }
                        isOPPO -> {
                            delay(80)
                            Log.d("SMSReceiver", "OPPO手机延迟处理")
                        }
                        isVIVO -> {
                            delay(120)  // VIVO延迟略长
                            Log.d("SMSReceiver", "VIVO手机延迟处理")
                        }
                        isXiaomi -> {
                            delay(50)   // 小米延迟较短
                            Log.d("SMSReceiver", "小米手机延迟处理")
                        }
                    }
                    
                    parts += messageBody to sender
                } else {
                    Log.w("SMSReceiver", "短信内容为空或null")
                    
                    // 针对特殊厂商智能重试
                    if (isOnePlus || isOPPO || isVIVO) {
                        val retryDelay = when {
                            isOnePlus -> 200L
                            isOPPO -> 150L
                            isVIVO -> 250L  // VIVO重试延迟较长
                            else -> 200L
                        }
                        delay(retryDelay)
                        val manufacturerName = when {
                            isOnePlus -> "一加"
                            isOPPO -> "OPPO"
                            isVIVO -> "VIVO"
                            else -> "未知"
                        }
                        
                        try {
                            val retrySms = SmsMessage.createFromPdu(pdu as ByteArray)
                            val retryBody = retrySms?.messageBody
                            val retrySender = retrySms?.originatingAddress
                            Log.d("SMSReceiver", "${manufacturerName}手机重试解析: $retryBody, 发送者: $retrySender")
                            
                            // If the retry is still empty the PDU is dropped without a log, so the
                            // joined text can lack that segment while the surrounding segments
                            // still go through.
                            if (!retryBody.isNullOrEmpty()) {
                                parts += retryBody to retrySender
                            }
                        } catch (e: Exception) {
                            Log.e("SMSReceiver", "特殊厂商手机重试解析失败", e)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("SMSReceiver", "解析短信失败", e)
                Log.e("SMSReceiver", "PDU: $pdu, Format: $format, 厂商: $manufacturer")
                
                // 对于一加及其他手机，提供更详细的错误信息
                if (isOnePlus || isOPPO || isVIVO) {
                    // This local shadows the outer manufacturer with a display name; it only
                    // affects the log lines in this block.
                    val manufacturer = when {
                        isOnePlus -> "一加"
                        isOPPO -> "OPPO"
                        isVIVO -> "VIVO"
                        else -> "未知"
                    }
                    
                    try {
                        Log.d("SMSReceiver", "${manufacturer}手机特殊错误处理")
                        
                        // 尝试添加更长的延迟后重试
                        val retryDelay = when {
                            isOnePlus -> 300L
                            isOPPO -> 200L
                            isVIVO -> 350L
                            else -> 300L
                        }
                        delay(retryDelay)
                        
                        val retrySms = SmsMessage.createFromPdu(pdu as ByteArray)
                        val retryBody = retrySms?.messageBody
                        val retrySender = retrySms?.originatingAddress
                        
                        if (!retryBody.isNullOrEmpty()) {
                            Log.d("SMSReceiver", "${manufacturer}手机错误恢复成功: $retryBody")
                            parts += retryBody to retrySender
                        }
                    } catch (retryException: Exception) {
                        Log.e("SMSReceiver", "特殊厂商手机错误恢复失败", retryException)
                    }
                }
            }
        }
        // Bodies are concatenated with no separator and the sender is the first non-null address
        // among the parts. For example, parts [("Parcel at locker, ", null), ("code 1234", "X")]
        // give the message "Parcel at locker, code 1234" and the sender "X". If no PDU produced a
        // body, nothing is parsed.
        if (parts.isNotEmpty()) processIncomingSMS(context, parts.joinToString("") { it.first }, parts.firstNotNullOfOrNull { it.second })
    }
    
    /**
     * All failures inside the pickup branch are caught and logged at the end, so nothing escapes
     * to processSmsMessages. The only exception is a failure thrown by isPickupSMS itself.
     */
    private suspend fun processIncomingSMS(context: Context, message: String, sender: String?) {
        // Non-pickup messages return here without reading settings or opening the database.
        if (isPickupSMS(message)) {
            Log.d("SMSReceiver", "检测到快递短信")
            
            try {
                // 先同步当前用户
                try {
                    // The user is synced before currentUserId is read further down, so an id
                    // stored here is the one usage counting uses; on failure the previously stored
                    // id is used.
                    val importedUser = WeChatHelper.awaitCurrentUser()
                    importedUser?.let { SettingsRepository(context).setCurrentUserId(it.id) }
                } catch (e: Exception) {
                    Log.e("SMSReceiver", "同步当前用户失败", e)
                }
                
                // 初始化依赖项
                val database = DatabaseSingleton.getDatabase(context)
                val repository = PickupCodeRepositoryImpl(database.pickupCodeDao())
                val notificationManager = NotificationManager(context)
                val settingsRepo = SettingsRepository(context)
                
                // 获取通知设置
                val shouldNotify = settingsRepo.notificationEnabled.first()
                
                // 使用统一的SMSParserUseCase进行短信解析
                Log.d("SMSReceiver", "使用SMSParserUseCase解析短信")
                val parser = SMSParserUseCase()
                // One message can yield several codes. An empty result returns early, so
                // hasRealSmsData, the widgets and the update broadcast are left untouched.
                val parsedCodes = parser.parseMultipleSMS(message, sender)
                
                if (parsedCodes.isEmpty()) {
                    Log.d("SMSReceiver", "无法解析快递短信或不是快递短信")
                    return
                }
                
                Log.d("SMSReceiver", "解析到 ${parsedCodes.size} 个取件码")
                
                // 获取当前用户信息
                val currentUserId = settingsRepo.currentUserId.first()
                val userDao = database.userDao()
                val currentUser = currentUserId?.let { userDao.getUserById(it) }
                // Free means a user id is stored and the user either has no row or is not
                // subscribed. With no stored id the user is not treated as free, so no code is
                // gated.
                val isFreeUser = currentUserId != null && (currentUser == null || !currentUser.isSubscribed)
                
                // 根据用户会员状态设置短信限制
                var parsedCountSoFar = currentUser?.smsCountUsed ?: 0
                
                // 按免费额度设置取件码的Pro查看标志
                val updatedPickupCodes = parsedCodes.map { pickupCode ->
                    var processedCode = pickupCode
                    
                    // 设置是否需要Pro查看标志
                    val shouldRequirePro = isFreeUser && parsedCountSoFar >= SmsUsageManager.MONTHLY_FREE_LIMIT
                    if (shouldRequirePro && !processedCode.requiresProToView) {
                        processedCode = processedCode.copy(requiresProToView = true)
                    } else if (!shouldRequirePro && processedCode.requiresProToView) {
                        processedCode = processedCode.copy(requiresProToView = false)
                    }
                    
                    // 更新计数
                    if (isFreeUser) {
                        parsedCountSoFar += 1
                    }
                    
                    processedCode
                }
                
                Log.d("SMSReceiver", "处理后取件码数量: ${updatedPickupCodes.size}")
                
                // 记录用户确实触发了真实短信解析
                try {
                    // Set before any code is saved; a failure here is logged and saving still
                    // proceeds.
                    settingsRepo.setHasRealSmsData(true)
                } catch (e: Exception) {
                    Log.e("SMSReceiver", "记录真实短信解析状态失败", e)
                }
                
                // 保存所有取件码到数据库
                updatedPickupCodes.forEach { pickupCode ->
                    Log.d("SMSReceiver", "保存取件码: ${pickupCode.code}")
                    repository.insertPickupCode(pickupCode)
                    // The id logged is the field on the object passed in; the insert's result is
                    // not read.
                    Log.d("SMSReceiver", "数据已保存到数据库，ID: ${pickupCode.id}")
                    
                    // 发送通知（如果用户开启了通知）
                    if (shouldNotify) {
                        notificationManager.showPickupNotification(pickupCode)
                    }
                }
                
                // This counts parsed codes, not SMS messages. parsedCodes was non-empty above, so
                // it is always positive here and the else branch below is not taken.
                val smsCount = updatedPickupCodes.size
                
                // 只有在真正解析到取件码时才记录
                if (smsCount > 0) {
                    
                    Log.d("SMSReceiver", "获取到的当前用户ID: $currentUserId")
                    
                    // 确认用户已登录且存在于数据库中
                    if (currentUserId != null && !currentUserId.isBlank()) {
                        try {
                            val user = currentUser
                            
                            if (user != null) {
                                // 调用统一的用量记录逻辑
                                    val usageResult = SmsUsageManager.recordUsage(
                                        context = context,
                                        userId = currentUserId,
                                        incrementBy = smsCount,
                                        isProMember = user.isSubscribed,
                                        settingsRepository = settingsRepo,
                                        userDao = userDao,
                                        syncWithServer = false
                                    )
                                    
                                Log.d("SMSReceiver", "短信计数更新结果: $usageResult")
                                
                                if (usageResult != null && !usageResult.serverSynced) {
                                    Log.d("SMSReceiver", "短信计数将异步同步到服务器")
                                }
                                
                                // 异步同步短信使用次数到服务器
                                SmsUsageManager.syncUsageToServerAsync(context, currentUserId, smsCount)
                            } else {
                                Log.w("SMSReceiver", "用户 $currentUserId 不存在于数据库中")
                            }
                        } catch (e: Exception) {
                            Log.e("SMSReceiver", "更新短信计数失败", e)
                            e.printStackTrace()
                        }
                    } else {
                        Log.w("SMSReceiver", "未找到当前用户ID，跳过短信计数更新")
                    }
                } else {
                    Log.d("SMSReceiver", "没有需要记录的短信解析次数增量")
                }
                
                // 更新小组件数据
                AllWidgetUpdateHelperOptimized.updateAllWidgets(context)
                
                // 发送数据更新广播，通知应用内组件
                val updateIntent = Intent("com.obmetia.pickupcode.android.DATA_UPDATED")
                context.sendBroadcast(updateIntent)
                Log.d("SMSReceiver", "已发送数据更新广播")
                
            } catch (e: Exception) {
                Log.e("SMSReceiver", "处理快递短信失败", e)
            }
        }
    }
    
    /**
     * A fresh parser is built for this check, and processIncomingSMS builds another one for
     * parsing.
     */
    private fun isPickupSMS(message: String): Boolean {
        val parser = SMSParserUseCase()
        return parser.isPickupSMS(message)
    }
    
    /**
     * 检查手机厂商授权的重要函数
     */
    fun checkManufacturerPermissions(context: Context): Boolean {
        // Returns true after logging hints for a recognised brand, and false for other brands or
        // on any exception. Xiaomi is tested first here, while the decode delays give OnePlus
        // precedence.
        return try {
            val manufacturer = Build.MANUFACTURER.lowercase()
            val brand = Build.BRAND.lowercase()
            
            when {
                manufacturer.contains("xiaomi") || manufacturer.contains("mi") -> {
                    Log.d("SMSReceiver", "检测到小米手机，建议用户检查以下设置：")
                    Log.d("SMSReceiver", "1. 设置 -> 应用管理 -> 码上取 -> 自启动管理 -> 开启")
                    Log.d("SMSReceiver", "2. 设置 -> 省电与电池 -> 应用智能省电 -> 码上取 -> 无限制")
                    Log.d("SMSReceiver", "3. 设置 -> 通知与状态栏 -> 通知管理 -> 码上取 -> 允许通知")
                    Log.d("SMSReceiver", "4. 安全中心 -> 应用管理 -> 权限 -> 自启动管理 -> 码上取 -> 允许")
                    return true
                }
                manufacturer.contains("oneplus") || brand.contains("oneplus") -> {
                    Log.d("SMSReceiver", "检测到一加手机，建议用户检查以下设置：")
                    Log.d("SMSReceiver", "1. 设置 -> 应用管理 -> 码上取 -> 电池优化 -> 不优化")
                    Log.d("SMSReceiver", "2. 设置 -> 应用管理 -> 码上取 -> 自启动 -> 开启")
                    Log.d("SMSReceiver", "3. 设置 -> 应用管理 -> 码上取 -> 权限 -> 短信权限 -> 允许")
                    Log.d("SMSReceiver", "4. 设置 -> 应用管理 -> 码上取 -> 后台活动 -> 允许")
                    Log.d("SMSReceiver", "5. 设置 -> 应用管理 -> 码上取 -> 应用启动 -> 允许")
                    return true
                }
                manufacturer.contains("oppo") || brand.contains("oppo") -> {
                    Log.d("SMSReceiver", "检测到OPPO手机，建议用户检查以下设置：")
                    Log.d("SMSReceiver", "1. 设置 -> 应用管理 -> 码上取 -> 应用权限 -> 自启动 -> 开启")
                    Log.d("SMSReceiver", "2. 设置 -> 电池 -> 应用耗电管理 -> 码上取 -> 不限制")
                    Log.d("SMSReceiver", "3. 设置 -> 应用管理 -> 码上取 -> 权限 -> 短信权限 -> 允许")
                    return true
                }
                manufacturer.contains("vivo") || brand.contains("vivo") -> {
                    Log.d("SMSReceiver", "检测到VIVO手机，建议用户检查以下设置：")
                    Log.d("SMSReceiver", "1. 设置 -> 更多设置 -> 应用管理 -> 码上取 -> 权限 -> 自启动 -> 开启")
                    Log.d("SMSReceiver", "2. 设置 -> 电池 -> 后台应用管理 -> 码上取 -> 允许后台运行")
                    Log.d("SMSReceiver", "3. 设置 -> 更多设置 -> 应用管理 -> 码上取 -> 权限 -> 短信权限 -> 允许")
                    return true
                }
                manufacturer.contains("huawei") || brand.contains("huawei") -> {
                    Log.d("SMSReceiver", "检测到华为手机，建议用户检查以下设置：")
                    Log.d("SMSReceiver", "1. 设置 -> 应用管理 -> 码上取 -> 电池 -> 启动管理 -> 手动管理 -> 开启")
                    Log.d("SMSReceiver", "2. 设置 -> 应用管理 -> 码上取 -> 权限 -> 短信权限 -> 允许")
                    Log.d("SMSReceiver", "3. 手机管家 -> 应用启动管理 -> 码上取 -> 手动管理 -> 开启")
                    return true
                }
                else -> {
                    return false
                }
            }
        } catch (e: Exception) {
            Log.e("SMSReceiver", "检查手机厂商权限失败", e)
            return false
        }
    }

}
