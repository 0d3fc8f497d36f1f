/*
 * Receives incoming SMS broadcasts and turns pickup-code messages into stored, counted and
 * announced records. onReceive calls goAsync so the broadcast stays open while an IO coroutine
 * runs processSmsMessagesOptimized. That method builds one body from the system-ordered segments,
 * falls back to joining raw PDUs, and as a last resort handles each segment alone with a delayed
 * reparse. detectManufacturerKey maps the lowercased device strings to one key, which drives the
 * pre-processing delay, the retry decision and the retry delay. processIncomingSMS then parses
 * codes, flags codes over the free monthly limit, saves them, notifies, records usage, refreshes
 * widgets and broadcasts a data-updated intent.
 */
package com.obmetia.pickupcode.android.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Telephony
import android.telephony.SmsMessage
import android.util.Log
import com.obmetia.pickupcode.android.data.repository.PickupCodeRepositoryImpl
import com.obmetia.pickupcode.android.domain.usecase.SMSParserUseCase
import com.obmetia.pickupcode.android.util.NotificationManager
import com.obmetia.pickupcode.android.util.SmsUsageManager
import com.obmetia.pickupcode.android.widget.AllWidgetUpdateHelperOptimized
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first

/**
 * 短信接收器 - 使用BroadcastReceiver.goAsync()在后台协程中处理短信
 *
 * 主要特点：
 * 1. 使用goAsync()避免阻塞主线程
 * 2. 厂商特定的延迟处理（一加/realme/OPPO/vivo/小米）
 * 3. 按厂商和错误类型决定是否重试
 */
class SMSReceiverOptimized : BroadcastReceiver() {
    
    /**
     * Belongs to this receiver instance, runs on the IO dispatcher and is never cancelled here, so
     * launched work outlives onReceive; only the pending result ties it to the broadcast's
     * lifetime.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO)

    /**
     * Only SMS_RECEIVED_ACTION is handled; any other action returns without calling goAsync, so
     * there is nothing to finish.
     */
    override fun onReceive(context: Context, intent: Intent) {
        Log.d("SMSReceiverOptimized", "onReceive called with action: ${intent.action}")

        // Once goAsync has been called, every branch below finishes pendingResult exactly once:
        // directly when the bundle or pdus are missing, or in the coroutine's finally block.
        if (intent.action == Telephony.Sms.Intents.SMS_RECEIVED_ACTION) {
            // 使用goAsync()，避免阻塞主线程
            val pendingResult = goAsync()
            
            val bundle = intent.extras
            Log.d("SMSReceiverOptimized", "Bundle: $bundle")

            if (bundle != null) {
                // The elements are not checked here; each one is tested for ByteArray later, on
                // the fallback path.
                val pdus = bundle.get("pdus") as? Array<*>
                Log.d("SMSReceiverOptimized", "PDUs count: ${pdus?.size}")

                // When the "pdus" extra is missing or is not an array, no coroutine starts and the
                // pendingResult is finished at once.
                pdus?.let {
                    // 在后台协程中处理短信，完成后调用finish()
                    coroutineScope.launch {
                        // Because finish sits in finally, it runs whether processing returns
                        // normally or throws.
                        try {
                            processSmsMessagesOptimized(context, intent, it, bundle)
                        } finally {
                            pendingResult.finish()
                        }
                    }
                } ?: pendingResult.finish()
            } else {
                pendingResult.finish()
            }
        }
    }

    /**
     * 短信处理方法 - 支持厂商特定优化
     */
    private suspend fun processSmsMessagesOptimized(
        context: Context,
        intent: Intent,
        pdus: Array<*>,
        bundle: Bundle
    ) {
        // Passed to createSmsMessage; a null or empty value selects the createFromPdu overload
        // that takes no format.
        val format = bundle.getString("format")
        // Lowercased because detectManufacturerKey matches against lowercase substrings only.
        val manufacturer = Build.MANUFACTURER.lowercase()
        val brand = Build.BRAND.lowercase()
        
        Log.d("SMSReceiverOptimized", "处理短信，厂商: $manufacturer, 品牌: $brand")

        // 1) 优先使用系统排序后的分片
        val systemMessages = try {
            // A null result or a thrown exception both give an empty list, which sends control on
            // to the raw PDU path.
            Telephony.Sms.Intents.getMessagesFromIntent(intent)?.toList() ?: emptyList()
        } catch (e: Exception) {
            Log.w("SMSReceiverOptimized", "getMessagesFromIntent 解析失败，使用PDU回退", e)
            emptyList()
        }

        if (systemMessages.isNotEmpty()) {
            // Segments are joined with no separator because a multipart text is split at arbitrary
            // points: "Code 12" plus "34 ready" becomes "Code 1234 ready". The display body is
            // preferred, and null entries add "".
            val fullBody = systemMessages.joinToString("") { it?.displayMessageBody ?: it?.messageBody ?: "" }.trim()
            // The sender is taken from the first segment that has an address, so null entries or
            // leading segments without one are skipped.
            val sender = systemMessages.firstNotNullOfOrNull { it?.originatingAddress }
            // If the joined body is blank, control falls through to the PDU path instead of
            // returning.
            if (fullBody.isNotEmpty()) {
                Log.d("SMSReceiverOptimized", "合并后的完整短信(系统排序): $fullBody, 发送者: $sender")
                applyPreprocessingDelayIfNeeded(manufacturer, brand)
                processIncomingSMS(context, fullBody, sender)
                // Returning here keeps the PDU path below from processing the same message a
                // second time.
                return
            }
        }

        // 2) 回退：按原始PDU顺序合并
        val parsedMessages = pdus.mapNotNull { pduObj ->
            val pdu = pduObj as? ByteArray ?: run {
                Log.w("SMSReceiverOptimized", "PDU 不是 ByteArray，忽略: $pduObj")
                return@mapNotNull null
            }
            pdu to createSmsMessage(pdu, format)
        }

        // The list is empty only when no element was a ByteArray; PDUs that failed to parse still
        // count as entries.
        if (parsedMessages.isEmpty()) {
            Log.w("SMSReceiverOptimized", "未能从PDU解析出任何短信内容")
            return
        }

        // Failed parses contribute an empty string, so one bad segment does not stop the others
        // from joining.
        val fullBody = parsedMessages
            .joinToString(separator = "") { it.second?.messageBody.orEmpty() }
            .trim()
        // Same rule as the system path: the first available address wins.
        val fullSender = parsedMessages.firstNotNullOfOrNull { it.second?.originatingAddress }

        if (fullBody.isNotEmpty()) {
            Log.d("SMSReceiverOptimized", "合并后的完整短信: $fullBody, 发送者: $fullSender")
            // 应用延迟处理（如果需要）
            applyPreprocessingDelayIfNeeded(manufacturer, brand)
            // The brand delay runs once before the single combined message is handled.
            processIncomingSMS(context, fullBody, fullSender)
        } else {
            // 如果合并为空，再逐段处理
            parsedMessages.forEach { (pdu, parsed) ->
                try {
                    val message = parsed?.messageBody
                    val sender = parsed?.originatingAddress
                    Log.d("SMSReceiverOptimized", "单段短信: $message, 发送者: $sender")

                    if (!message.isNullOrEmpty()) {
                        applyPreprocessingDelayIfNeeded(manufacturer, brand)
                        processIncomingSMS(context, message, sender)
                    } else {
                        handleEmptyMessage(context, pdu, manufacturer, brand)
                    }
                } catch (e: Exception) {
                    Log.e("SMSReceiverOptimized", "解析短信失败", e)
                    handleParsingError(context, pdu, manufacturer, brand, e)
                }
            }
        }
    }

    /**
     * Uses the format-aware overload when a format is known; any exception becomes null, which
     * callers treat as a segment with no body.
     */
    private fun createSmsMessage(pdu: ByteArray, format: String?): SmsMessage? {
        return try {
            if (!format.isNullOrEmpty()) {
                SmsMessage.createFromPdu(pdu, format)
            } else {
                SmsMessage.createFromPdu(pdu)
            }
        } catch (e: Exception) {
            Log.w("SMSReceiverOptimized", "创建短信消息失败", e)
            null
        }
    }
    
    /**
     * 处理空消息的智能重试策略
     */
    private suspend fun handleEmptyMessage(
        context: Context,
        pdu: ByteArray,
        manufacturer: String,
        brand: String
    ) {
        // Makes one retry at most, and only on devices with a recognised manufacturer key. The
        // reparse uses the createFromPdu overload without a format, whatever format the broadcast
        // carried.
        Log.w("SMSReceiverOptimized", "短信内容为空，尝试智能重试")
        
        // 检查是否需要重试
        if (!shouldRetryForManufacturer(manufacturer, brand)) {
            return
        }
        
        // 获取最优重试延迟
        val retryDelay = getOptimalRetryDelay(manufacturer, brand)
        delay(retryDelay)
        
        try {
            val message = SmsMessage.createFromPdu(pdu)
            val retryMessage = message?.messageBody
            val retrySender = message?.originatingAddress
            
            Log.d("SMSReceiverOptimized", "智能重试结果: $retryMessage")
            
            if (retryMessage != null && retryMessage.isNotEmpty()) {
                processIncomingSMS(context, retryMessage, retrySender)
            }
            
        } catch (e: Exception) {
            Log.e("SMSReceiverOptimized", "智能重试失败", e)
        }
    }
    
    /**
     * 处理解析错误
     */
    private suspend fun handleParsingError(
        context: Context,
        pdu: ByteArray,
        manufacturer: String,
        brand: String,
        error: Exception
    ) {
        // Retries once after the brand delay when shouldRetryForError allows it; a reparse that is
        // still empty is dropped silently.
        Log.e("SMSReceiverOptimized", "解析错误: ${error.message}, 厂商: $manufacturer")
        
        // 检查是否需要重试
        if (!shouldRetryForError(error, manufacturer, brand)) {
            return
        }
        
        // 智能重试
        val retryDelay = getOptimalRetryDelay(manufacturer, brand)
        delay(retryDelay)
        
        try {
            val message = SmsMessage.createFromPdu(pdu)
            val retryMessage = message?.messageBody
            val retrySender = message?.originatingAddress
            
            if (retryMessage != null && retryMessage.isNotEmpty()) {
                Log.d("SMSReceiverOptimized", "错误恢复成功: $retryMessage")
                processIncomingSMS(context, retryMessage, retrySender)
            }
            
        } catch (e: Exception) {
            Log.e("SMSReceiverOptimized", "错误恢复失败", e)
        }
    }
    
    /**
     * 检查是否需要重试（基于厂商）
     */
    private fun shouldRetryForManufacturer(manufacturer: String, brand: String): Boolean {
        // A device counts as retryable exactly when it maps to one of the five keys.
        return detectManufacturerKey(manufacturer, brand) != null
    }
    
    /**
     * 检查是否需要重试（基于错误类型）
     */
    private fun shouldRetryForError(error: Exception, manufacturer: String, brand: String): Boolean {
        // The order matters: a SecurityException is never retried and an IllegalArgumentException
        // always is. On an unrecognised device the latter waits the 30 ms default delay.
        return when {
            error is SecurityException -> false
            error is IllegalArgumentException -> true
            else -> shouldRetryForManufacturer(manufacturer, brand)
        }
    }
    
    /**
     * 根据厂商获取最优重试延迟
     */
    private fun getOptimalRetryDelay(manufacturer: String, brand: String): Long {
        // Example: a brand string "redmi" maps to "xiaomi", so the retry waits 60 ms; an
        // unrecognised device waits 30 ms.
        return when (detectManufacturerKey(manufacturer, brand)) {
            "oneplus" -> 50L   // 一加：较短延迟
            "realme" -> 100L   // realme：较长延迟
            "xiaomi" -> 60L    // 小米：较短延迟
            "oppo" -> 100L     // OPPO：较长延迟
            "vivo" -> 150L     // vivo：最长延迟
            else -> 30L        // 其他厂商：默认延迟
        }
    }

    /**
     * 根据厂商应用预处理的延迟
     */
    private suspend fun applyPreprocessingDelayIfNeeded(
        manufacturer: String,
        brand: String
    ) {
        // Devices without a key skip the delay entirely, and processing continues at once.
        when (detectManufacturerKey(manufacturer, brand)) {
            "oneplus" -> {
                delay(100)
                Log.d("SMSReceiverOptimized", "一加设备延迟处理 100ms")
            }
            "realme" -> {
                delay(80)
                Log.d("SMSReceiverOptimized", "realme 设备延迟处理 80ms")
            }
            "xiaomi" -> {
                delay(60)
                Log.d("SMSReceiverOptimized", "小米/Redmi 设备延迟处理 60ms")
            }
            "oppo" -> {
                delay(80)
                Log.d("SMSReceiverOptimized", "OPPO 设备延迟处理 80ms")
            }
            "vivo" -> {
                delay(120)
                Log.d("SMSReceiverOptimized", "vivo 设备延迟处理 120ms")
            }
        }
    }

    /**
     * 根据制造商/品牌识别厂商键
     */
    private fun detectManufacturerKey(manufacturer: String, brand: String): String? {
        // The first match wins, so the "oneplus", "oppo", "realme" and "vivo" checks take
        // precedence. The bare "mi" test sends any string containing "mi", such as a brand
        // "acmemini", to the "xiaomi" key.
        val m = manufacturer
        val b = brand
        return when {
            (m.contains("oneplus") || b.contains("oneplus")) -> "oneplus"
            (m.contains("oppo") || b.contains("oppo")) -> "oppo"
            (m.contains("realme") || b.contains("realme")) -> "realme"
            (m.contains("vivo") || b.contains("vivo")) -> "vivo"
            (m.contains("xiaomi") || m.contains("mi") || m.contains("redmi") ||
                b.contains("xiaomi") || b.contains("mi") || b.contains("redmi")) -> "xiaomi"
            else -> null
        }
    }
    
    /**
     * 处理接收到的短信
     */
    private suspend fun processIncomingSMS(context: Context, message: String, sender: String?) {
        // 检测是否为快递短信
        val isPickupSMS = isPickupSMS(message)

        // Messages that isPickupSMS rejects are dropped with no side effects.
        if (isPickupSMS) {
            Log.d("SMSReceiverOptimized", "检测到快递短信")

            // 优先同步当前登录用户ID到设置仓库
            try {
                // The user is synced first so that the currentUserId read further down reflects
                // the logged-in user; a failure is logged and processing goes on.
                val user = com.obmetia.pickupcode.android.util.WeChatHelper.awaitCurrentUser()
                if (user != null) {
                    val repo = com.obmetia.pickupcode.android.data.local.SettingsRepository(context)
                    repo.setCurrentUserId(user.id)
                }
            } catch (e: Exception) {
                Log.e("SMSReceiverOptimized", "同步当前用户失败", e)
            }

            // All later steps share this try, so an exception in saving or in setup skips the
            // widget refresh and the broadcast.
            try {
                // 获取数据库实例
                val database = com.obmetia.pickupcode.android.data.local.DatabaseSingleton.getDatabase(context)
                val repository = PickupCodeRepositoryImpl(database.pickupCodeDao())
                val notificationManager = NotificationManager(context)
                val settingsRepository = com.obmetia.pickupcode.android.data.local.SettingsRepository(context)

                // 检查通知设置
                val notificationEnabled = settingsRepository.notificationEnabled.first()

                // 使用SMSParserUseCase处理快递短信
                Log.d("SMSReceiverOptimized", "使用SMSParserUseCase解析短信")
                val smsParserUseCase = SMSParserUseCase()
                // One message can yield several codes, and each becomes its own row and
                // notification.
                val pickupCodes = smsParserUseCase.parseMultipleSMS(message, sender)

                if (pickupCodes.isNotEmpty()) {
                    Log.d("SMSReceiverOptimized", "解析到 ${pickupCodes.size} 个取件码")

                    // 获取当前用户ID和用户实体（用于限权）
                    val currentUserId = settingsRepository.currentUserId.first()
                    val userDao = database.userDao()
                    val currentUserEntity = currentUserId?.let { userDao.getUserById(it) }
                    val isSubscribedEffective = currentUserEntity?.isSubscribed == true
                    // The free limit applies only when a user id is stored and the user is not
                    // subscribed. With no user id nothing is limited; with an id but no stored
                    // entity the limit applies against a count of 0.
                    val shouldEnforceFreeLimit = currentUserId != null && !isSubscribedEffective

                    // 本地递增计数（按当月），用于免费版达到30后写 Pro 标记
                    var localCountSnapshot = if (currentUserEntity != null) {
                        // Gives this month's local usage count without a server round trip, or 0
                        // when no user entity exists.
                        SmsUsageManager.ensureUsageForCurrentMonth(context, currentUserEntity.id, settingsRepository, userDao, syncWithServer = false)
                    } else 0

                    // 为每个取件码设置 requiresProToView（免费超限时标记 Pro）
                    val processed = pickupCodes.map { code ->
                        var updated = if (shouldEnforceFreeLimit && localCountSnapshot >= SmsUsageManager.MONTHLY_FREE_LIMIT) {
                            code.copy(requiresProToView = true)
                        } else if (!(shouldEnforceFreeLimit && localCountSnapshot >= SmsUsageManager.MONTHLY_FREE_LIMIT) && code.requiresProToView) {
                            code.copy(requiresProToView = false)
                        } else {
                            code
                        }
                        if (shouldEnforceFreeLimit) {
                            localCountSnapshot += 1
                        }
                        updated
                    }

                    // 标记已有真实短信数据
                    try {
                        // Set for any parsed pickup message, whether or not a user is known.
                        settingsRepository.setHasRealSmsData(true)
                    } catch (e: Exception) {
                        Log.e("SMSReceiverOptimized", "记录真实短信解析状态失败", e)
                    }

                    // 保存每个取件码到数据库
                    processed.forEach { pickupCode ->
                        Log.d("SMSReceiverOptimized", "保存取件码: ${pickupCode.code}")
                        // 直接使用Repository保存
                        repository.insertPickupCode(pickupCode)
                        Log.d("SMSReceiverOptimized", "数据已保存到数据库，ID: ${pickupCode.id}")

                        // 根据设置显示通知
                        if (notificationEnabled) {
                            // Notifications follow each insert, so one message with three codes
                            // can post three notifications.
                            notificationManager.showPickupNotification(pickupCode)
                        }
                    }

                    // 更新短信计数 - 使用SmsUsageManager统一处理后端同步
                    try {
                        // The increment is the number of codes, not messages: one message carrying
                        // three codes adds 3.
                        val smsCount = processed.size
                        if (smsCount > 0) {
                            Log.d("SMSReceiverOptimized", "准备记录短信解析次数，增量: $smsCount")
                            Log.d("SMSReceiverOptimized", "获取到的当前用户ID: $currentUserId")
                            
                            // Usage is recorded only when the stored user id is non-blank and that
                            // user exists in the local database.
                            if (currentUserId != null && currentUserId.isNotBlank()) {
                                if (currentUserEntity != null) {
                                    // 使用SmsUsageManager统一处理短信使用统计
                                    val result = SmsUsageManager.recordUsage(
                                        context = context,
                                        userId = currentUserId,
                                        incrementBy = smsCount,
                                        isProMember = currentUserEntity.isSubscribed,
                                        settingsRepository = settingsRepository,
                                        userDao = userDao,
                                        syncWithServer = false
                                    )
                                    
                                    Log.d("SMSReceiverOptimized", "短信计数更新结果: $result")
                                    
                                    if (result != null && !result.serverSynced) {
                                        Log.d("SMSReceiverOptimized", "短信计数将异步同步到服务器")
                                    }

                                    // 额外：立即触发一次异步同步
                                    SmsUsageManager.syncUsageToServerAsync(context, currentUserId, smsCount)
                                } else {
                                    Log.w("SMSReceiverOptimized", "用户 $currentUserId 不存在于数据库中")
                                }
                            } else {
                                Log.w("SMSReceiverOptimized", "未找到当前用户ID，跳过短信计数更新")
                            }
                        } else {
                            Log.d("SMSReceiverOptimized", "没有需要记录的短信解析次数增量")
                        }
                    } catch (e: Exception) {
                        Log.e("SMSReceiverOptimized", "更新短信计数失败", e)
                        e.printStackTrace()
                    }

                    // 更新小部件
                    AllWidgetUpdateHelperOptimized.updateAllWidgets(context)

                    // 发送广播通知UI更新
                    val intent = Intent("com.obmetia.pickupcode.android.DATA_UPDATED")
                    // Sent with the custom DATA_UPDATED action so that listeners can reload after
                    // the new rows are saved.
                    context.sendBroadcast(intent)
                    Log.d("SMSReceiverOptimized", "已发送数据更新广播")
                } else {
                    Log.d("SMSReceiverOptimized", "无法解析快递短信或不是快递短信")
                }
            } catch (e: Exception) {
                Log.e("SMSReceiverOptimized", "处理快递短信失败", e)
            }
        }
    }

    /**
     * 检查短信是否为快递相关
     */
    private fun isPickupSMS(message: String): Boolean {
        // A new parser is built on every call, and the message is parsed again later by
        // parseMultipleSMS.
        val smsParser = SMSParserUseCase()
        return smsParser.isPickupSMS(message)
    }
    
    /**
     * 获取厂商信息（用于调试和日志）
     */
    fun getManufacturerInfo(context: Context): String {
        // Returns the raw Build values joined by spaces, not lowercased, unlike the values used
        // for key detection.
        val manufacturer = Build.MANUFACTURER
        val brand = Build.BRAND
        val model = Build.MODEL
        return "$manufacturer $brand $model"
    }
}
