/*
 * Sets up process-wide services at app start and keeps the launcher badge in step with the stored
 * pickup codes. onCreate does quick setup on the main thread. It also registers the class with the
 * process lifecycle, so onStart refreshes WeChat login state each time the app returns to the
 * foreground. Two IO coroutines then run apart from startup: one schedules the daily reminder from
 * saved settings, and the other starts the badge updater, which counts unfinished codes on every
 * data change and sets the badge on the main thread.
 */
package com.obmetia.pickupcode.android

import android.app.Application
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.obmetia.pickupcode.android.data.local.DatabaseSingleton
import com.obmetia.pickupcode.android.data.local.SettingsRepository
import com.obmetia.pickupcode.android.data.repository.PickupCodeRepositoryImpl
import com.obmetia.pickupcode.android.util.BadgeManager
import com.obmetia.pickupcode.android.util.UmengAnalyticsHelper
import com.obmetia.pickupcode.android.util.WeChatHelper
import com.obmetia.pickupcode.android.worker.ReminderWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class PickupCodeApplication : Application(), DefaultLifecycleObserver {
    companion object {
        private const val TAG = "PickupCodeApplication"
    }

    override fun onCreate() {
        super<Application>.onCreate()
        try {
            Log.d(TAG, "应用启动，开始快速初始化")

            // 快速的同步初始化（在主线程完成）
            // Umeng 预初始化
            UmengAnalyticsHelper.ensurePreInit(this)
            // 根据隐私同意状态初始化 Umeng
            UmengAnalyticsHelper.initIfConsented(this)

            // WeChat SDK：初始化 API
            WeChatHelper.initWXAPI(this)

            // 注册 App 前后台监听，前台时刷新微信登录状态
            ProcessLifecycleOwner.get().lifecycle.addObserver(this)

            // 定时提醒默认开启：启动时按已保存的时间安排每日提醒
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val settingsRepository = SettingsRepository(this@PickupCodeApplication)
                    // Each setting flow is read once with first(), and nothing is scheduled here
                    // when the reminder is disabled.
                    if (settingsRepository.reminderEnabled.first()) {
                        val (hour, minute) = settingsRepository.reminderTime.first()
                        // The saved time is split into hour then minute in that order before it
                        // goes to the scheduler.
                        ReminderWorker.scheduleReminder(this@PickupCodeApplication, hour, minute)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "安排定时提醒失败", e)
                }
            }

            // 耗时操作移到后台线程，避免阻塞应用启动
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    // initBadgeUpdater only launches its own coroutine and returns, so the log
                    // after it marks the launch and not a first badge update.
                    initBadgeUpdater()
                    Log.d(TAG, "后台初始化完成")
                } catch (e: Exception) {
                    Log.e(TAG, "后台初始化失败", e)
                }
            }

            Log.d(TAG, "应用快速初始化完成")
        } catch (e: Exception) {
            // An exception in the synchronous setup skips the steps after it in the block, but it
            // is logged and the app still starts.
            Log.e(TAG, "应用初始化失败", e)
        }
    }

    /**
     * Runs through the process lifecycle registration made in onCreate, so it fires when the app
     * as a whole comes to the foreground, not for each activity.
     */
    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        Log.d(TAG, "应用回到前台")
        // 回到前台时刷新微信登录状态
        try {
            WeChatHelper.refreshLoginState()
        } catch (e: Exception) {
            Log.e(TAG, "应用恢复前台时刷新登录状态失败", e)
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        Log.d(TAG, "应用进入后台")
    }

    private fun initBadgeUpdater() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                Log.d(TAG, "开始初始化角标更新器")

                val database = DatabaseSingleton.getDatabase(this@PickupCodeApplication)
                val repository = PickupCodeRepositoryImpl(database.pickupCodeDao())

                // Collection runs as long as the repository flow stays open and recounts on each
                // emitted list.
                repository.getAllPickupCodes().collectLatest { allCodes ->
                    val pendingCount = allCodes.count { !it.isCompleted }

                    // Only codes not marked completed are counted: five codes with two completed
                    // give 3.
                    Log.d(TAG, "检测到数据变化，待取包裹数量: $pendingCount")

                    // 在主线程更新角标
                    CoroutineScope(Dispatchers.Main).launch {
                        // This runs in a separate Main scope rather than as a child of the
                        // collector, so a newer list arriving does not cancel a badge update
                        // already launched.
                        BadgeManager.setBadgeCount(this@PickupCodeApplication, pendingCount)
                        Log.d(TAG, "应用角标已更新为: $pendingCount")
                    }
                }
            } catch (e: Exception) {
                // A failure here ends the updater, and this class does not launch it again.
                Log.e(TAG, "初始化角标更新器失败", e)
            }
        }
    }
}
