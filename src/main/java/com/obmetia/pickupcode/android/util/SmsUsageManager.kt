/*
 * Tracks how many SMS a user has sent in the current calendar month, keeping the count in the
 * local user table and the month key in settings. Both public suspend entry points first compare
 * the stored month with the current one and zero the count when they differ, so last month's usage
 * is never carried over. ensureUsageForCurrentMonth can then replace the local count with the
 * server's figure, while recordUsage adds to it, works out the remaining free sends and can push
 * one consume request per unit to the backend. Each write of the count also stores the month and
 * calls WeChatHelper.refreshLoginState.
 */
package com.obmetia.pickupcode.android.util

import android.content.Context
import android.util.Log

import com.obmetia.pickupcode.android.data.local.DatabaseSingleton
import com.obmetia.pickupcode.android.data.local.SettingsRepository
import com.obmetia.pickupcode.android.data.local.UserDao
import com.obmetia.pickupcode.android.data.remote.ApiManager
import com.obmetia.pickupcode.android.data.remote.UserSmsCountConsumeResponse
import com.obmetia.pickupcode.android.data.remote.UserSmsCountQueryResponse

import java.util.Calendar
import java.util.Locale

import kotlin.math.max

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * SMS usage manager: responsible for recording monthly SMS count, resetting the count on new months,
 * and synchronizing with the backend.
 */
object SmsUsageManager {

    private const val TAG = "SmsUsageManager"
    /**
     * Free sends per month, used for remaining counts and as the fallback when the server gives no
     * limit.
     */
    const val MONTHLY_FREE_LIMIT = 30

    /**
     * SupervisorJob keeps one failed async sync from cancelling later launches; the scope is never
     * cancelled, so launched work outlives its caller.
     */
    private val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Get the current month string (format yyyy-MM).
     */
    fun currentMonthString(): String {
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, so adding one makes March come out as 03 in the formatted
        // string.
        val month = calendar.get(Calendar.MONTH) + 1
        return String.format(Locale.getDefault(), "%04d-%02d", year, month)
    }

    /**
     * Ensure current month's SMS usage info is correct (handles new month reset).
     * If syncWithServer, attempt to fetch the latest count from the server.
     */
    suspend fun ensureUsageForCurrentMonth(
        context: Context,
        userId: String,
        settingsRepository: SettingsRepository? = null,
        userDao: UserDao? = null,
        syncWithServer: Boolean = true
    ): Int {
        // A blank user id gives 0 without touching storage or the server.
        if (userId.isBlank()) return 0
        val settings = settingsRepository ?: SettingsRepository(context)
        val dao = userDao ?: DatabaseSingleton.getDatabase(context).userDao()
        val currentMonth = currentMonthString()
        val storedMonth = settings.getSmsUsageMonth(userId)

        // Any stored month that differs from the current one triggers the reset, and usage is
        // reported as 0.
        val localUsed = if (storedMonth != currentMonth) {
            resetUsageForNewMonth(settings, dao, userId, currentMonth)
            0
        } else {
            withContext(Dispatchers.IO) {
                dao.getUserById(userId)?.smsCountUsed ?: 0
            }
        }

        if (!syncWithServer) {
            return localUsed
        }

        // A successful fetch wins over the local count; a null result from a failed fetch falls
        // back to it.
        return fetchUsageFromServer(
            context = context,
            userId = userId,
            settingsRepository = settings,
            userDao = dao,
            fallbackMonth = currentMonth
        ) ?: localUsed
    }

    /**
     * Record a new SMS send: increment local usage and, if syncWithServer, synchronize with the backend.
     */
    suspend fun recordUsage(
        context: Context,
        userId: String,
        incrementBy: Int,
        isProMember: Boolean,
        settingsRepository: SettingsRepository? = null,
        userDao: UserDao? = null,
        syncWithServer: Boolean = true
    ): SmsUsageUpdateResult? {
        // Null, rather than a result, marks a call that did nothing.
        if (userId.isBlank() || incrementBy <= 0) return null
        if (isProMember) {
            // Pro members are not tracked; remaining is reported as -1
            Log.d(TAG, "Pro member detected, skip SMS usage tracking for $userId")
            return SmsUsageUpdateResult(
                usedCount = 0,
                remainingCount = -1,
                serverSynced = false
            )
        }

        val settings = settingsRepository ?: SettingsRepository(context)
        val dao = userDao ?: DatabaseSingleton.getDatabase(context).userDao()
        val currentMonth = currentMonthString()
        val storedMonth = settings.getSmsUsageMonth(userId)

        var currentUsed = if (storedMonth != currentMonth) {
            resetUsageForNewMonth(settings, dao, userId, currentMonth)
            0
        } else {
            withContext(Dispatchers.IO) {
                dao.getUserById(userId)?.smsCountUsed ?: 0
            }
        }

        // For example, 28 used plus an increment of 3 stores 31.
        currentUsed = max(0, currentUsed + incrementBy)
        withContext(Dispatchers.IO) {
            dao.setSmsCount(userId, currentUsed, System.currentTimeMillis())
        }
        // The month is stored after the count so the next call sees a match and does not reset it.
        settings.setSmsUsageMonth(userId, currentMonth)
        WeChatHelper.refreshLoginState()

        // Continuing the example, max(0, 30 - 31) reports 0 remaining rather than -1.
        val remaining = max(0, MONTHLY_FREE_LIMIT - currentUsed)
        // The local count is already saved whatever happens here; false only means the server may
        // lag behind it.
        val synced = if (syncWithServer) {
            syncUsageToServer(context, userId, incrementBy)
        } else {
            false
        }

        Log.d(
            TAG,
            "recordUsage -> userId=$userId, increment=$incrementBy, used=$currentUsed, remaining=$remaining, synced=$synced"
        )

        return SmsUsageUpdateResult(
            usedCount = currentUsed,
            remainingCount = remaining,
            serverSynced = synced
        )
    }

    private suspend fun resetUsageForNewMonth(
        settingsRepository: SettingsRepository,
        userDao: UserDao,
        userId: String,
        currentMonth: String
    ) {
        withContext(Dispatchers.IO) {
            userDao.setSmsCount(userId, 0, System.currentTimeMillis())
        }
        settingsRepository.setSmsUsageMonth(userId, currentMonth)
        WeChatHelper.refreshLoginState()
        Log.d(TAG, "Reset SMS usage for user $userId to new month $currentMonth")
    }

    private suspend fun syncUsageToServer(
        context: Context,
        userId: String,
        incrementBy: Int
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            val apiManager = ApiManager.getInstance(context)
            var lastResult: UserSmsCountConsumeResponse? = null
            // One consume request is sent per unit, so an increment of 3 makes three calls; the
            // first rejection throws and skips the rest, while earlier calls stay consumed on the
            // server.
            repeat(incrementBy) {
                val result: UserSmsCountConsumeResponse? = apiManager.consumeSmsCount(userId)
                if (result == null || !result.success) {
                    throw IllegalStateException("Server rejected SMS usage update: ${result?.message}")
                }
                lastResult = result
            }
            Log.d(TAG, "Synced SMS usage to server for $userId, last remaining: ${lastResult?.remainingSmsCount}")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to sync SMS usage to server for $userId", e)
            false
        }
    }

    /**
     * Fire-and-forget: it changes only the server count, never the local one, and gives the caller
     * no result.
     */
    fun syncUsageToServerAsync(
        context: Context,
        userId: String,
        incrementBy: Int
    ) {
        if (userId.isBlank() || incrementBy <= 0) return
        backgroundScope.launch {
            val success = syncUsageToServer(context, userId, incrementBy)
            Log.d(TAG, "syncUsageToServerAsync finished for $userId, increment=$incrementBy, success=$success")
        }
    }

    private suspend fun fetchUsageFromServer(
        context: Context,
        userId: String,
        settingsRepository: SettingsRepository,
        userDao: UserDao,
        fallbackMonth: String
    ): Int? {
        return try {
            val api = ApiManager.getInstance(context)
            val response: UserSmsCountQueryResponse? = api.fetchSmsUsage(userId)
            // A null or unsuccessful response yields null so the caller keeps its local count;
            // only a non-null response is logged.
            if (response == null || !response.success) {
                if (response != null) {
                    Log.w(TAG, "Failed to fetch SMS usage for $userId: ${response.message ?: response.error}")
                }
                // This returns from the whole function, skipping the local writes below.
                return null
            }

            // Used count comes from usedSmsCount if present, else limit minus remaining (limit 30,
            // remaining 12 gives 18), else 0.
            val monthlyLimit = response.monthlyLimit ?: MONTHLY_FREE_LIMIT
            val smsUsed = response.usedSmsCount
                ?: response.remainingSmsCount?.let { monthlyLimit - it }
                ?: 0
            // Keeps the stored value within the limit: remaining -5 with limit 30 gives 35,
            // clamped to 30.
            val clampedUsed = smsUsed.coerceIn(0, monthlyLimit)
            // The server's month is stored as given; if it differs from the device's month string,
            // the next ensure or record call resets the count.
            val month = response.currentMonth ?: fallbackMonth

            withContext(Dispatchers.IO) {
                userDao.setSmsCount(userId, clampedUsed, System.currentTimeMillis())
            }
            settingsRepository.setSmsUsageMonth(userId, month)
            WeChatHelper.refreshLoginState()

            Log.d(
                TAG,
                "Synced SMS usage from server for $userId, used=$clampedUsed, remaining=${monthlyLimit - clampedUsed}, month=$month"
            )
            clampedUsed
        } catch (e: Exception) {
            Log.e(TAG, "fetchUsageFromServer failed for $userId", e)
            null
        }
    }
}
