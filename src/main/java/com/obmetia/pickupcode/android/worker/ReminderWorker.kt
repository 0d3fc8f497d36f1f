/*
 * Schedules a WorkManager periodic job that repeats every 24 hours and first fires at the next
 * occurrence of a chosen hour and minute. Rescheduling replaces the earlier job under one unique
 * name, and cancelReminder removes that job. Each run reads the reminder setting and stops if it
 * is off. Otherwise it counts pending pickup codes through a repository built on the database
 * singleton and posts a summary notification when the count is above zero. The hour and minute are
 * put into the input data, but doWork does not read them.
 */
package com.obmetia.pickupcode.android.worker

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.obmetia.pickupcode.android.data.local.DatabaseSingleton
import com.obmetia.pickupcode.android.data.local.SettingsRepository
import com.obmetia.pickupcode.android.data.repository.PickupCodeRepositoryImpl
import com.obmetia.pickupcode.android.util.NotificationManager
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first

/**
 * Being a CoroutineWorker lets doWork suspend while it waits for the first value of the settings
 * and count flows.
 */
class ReminderWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    companion object {
        private const val TAG = "ReminderWorker"
        /**
         * Scheduling and cancelling both go through this name, so they always act on the same
         * single job.
         */
        private const val WORK_NAME = "pickup_reminder_work"

        /**
         * 安排每日提醒任务
         */
        fun scheduleReminder(context: Context, hourOfDay: Int, minute: Int) {
            Log.d(TAG, "安排定时提醒: ${hourOfDay}:${minute}")

            // The old job is cancelled first, and the enqueue with REPLACE then puts the new
            // request under the same name.
            val workManager = WorkManager.getInstance(context)

            // 取消现有的提醒任务
            workManager.cancelUniqueWork(WORK_NAME)

            // 计算下次执行时间
            val initialDelay = calculateInitialDelay(hourOfDay, minute)

            // 创建周期性工作请求
            val reminderWork = PeriodicWorkRequest.Builder(
                ReminderWorker::class.java,
                24, TimeUnit.HOURS // 每24小时执行一次
            ).setInitialDelay(initialDelay, TimeUnit.MILLISECONDS)
                .setInputData(
                    Data.Builder()
                        .putInt("hour", hourOfDay)
                        .putInt("minute", minute)
                        .build()
                )
                .build()

            // 调度唯一工作
            workManager.enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.REPLACE,
                reminderWork
            )

            // The delay is turned from milliseconds into whole seconds for this log line only.
            Log.d(TAG, "定时提醒已安排，延迟 ${initialDelay / 1000} 秒")
        }

        /**
         * 取消定时提醒任务
         */
        fun cancelReminder(context: Context) {
            Log.d(TAG, "取消定时提醒")
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }

        /**
         * 计算到目标时间的延迟毫秒数
         */
        private fun calculateInitialDelay(hourOfDay: Int, minute: Int): Long {
            val now = System.currentTimeMillis()
            // The calendar starts from the same now that is subtracted at the end. Seconds and
            // milliseconds are zeroed so the target falls exactly on the minute.
            val calendar = Calendar.getInstance().apply {
                timeInMillis = now
                set(Calendar.HOUR_OF_DAY, hourOfDay)
                set(Calendar.MINUTE, minute)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }

            // 如果目标时间已过，设置为明天
            if (calendar.timeInMillis <= now) {
                // Example: at 21:30 with a target of 8:00, today's 08:00 is not later than now, so
                // it moves to tomorrow 08:00. The delay is then 10.5 hours, or 37,800,000 ms. A
                // target equal to now also moves to the next day.
                calendar.add(Calendar.DAY_OF_MONTH, 1)
            }

            return calendar.timeInMillis - now
        }
    }

    override suspend fun doWork(): Result {
        Log.d(TAG, "执行定时提醒任务")

        return try {
            // 获取设置
            val settingsRepository = SettingsRepository(applicationContext)
            // first() takes the stored setting once at run time; it does not keep observing it.
            val reminderEnabled = settingsRepository.reminderEnabled.first()

            if (!reminderEnabled) {
                Log.d(TAG, "定时提醒已禁用")
                // Returning success when reminders are disabled skips only this run. The periodic
                // job stays scheduled.
                return Result.success()
            }

            // 获取待取件数量
            val database = DatabaseSingleton.getDatabase(applicationContext)
            val repository = PickupCodeRepositoryImpl(database.pickupCodeDao())
            // Only the first value of the pending-count flow is used.
            val pendingCount = repository.getPendingCount().first()

            Log.d(TAG, "当前待取件数量: $pendingCount")

            if (pendingCount > 0) {
                // 有待取件，发送提醒通知
                Log.d(TAG, "发现 $pendingCount 个待取件，发送提醒通知")
                sendReminderNotification(pendingCount)
            } else {
                Log.d(TAG, "没有待取件，跳过提醒通知")
            }

            Result.success()

        } catch (e: Exception) {
            Log.e(TAG, "定时提醒任务执行失败", e)
            // An exception from settings, the database or the notification is logged and reported
            // as failure, not retry.
            Result.failure()
        }
    }

    /**
     * 发送提醒通知
     */
    private fun sendReminderNotification(pendingCount: Int) {
        val notificationManager = NotificationManager(applicationContext)
        // Posts one summary notification that carries the pending count, not one per code.
        notificationManager.showSummaryNotification(pendingCount)
    }
}
