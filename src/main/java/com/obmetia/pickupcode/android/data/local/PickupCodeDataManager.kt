/*
 * Gives blocking access to pickup codes by wrapping the DAO's suspend queries in runBlocking on
 * the shared database instance. Each read turns any exception into an empty list, so callers
 * cannot tell a failure from an empty table.
 */
package com.obmetia.pickupcode.android.data.local

import android.content.Context

import com.obmetia.pickupcode.android.domain.model.PickupCode

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.runBlocking

/**
 * 以同步阻塞方式访问取件码数据的数据管理器
 */
object PickupCodeDataManager {
    
    /**
     * 获取单例数据库实例
     */
    private fun getDatabase(context: Context): AppDatabase {
        return DatabaseSingleton.getDatabase(context)
    }
    
    /**
     * 获取所有取件码
     * 这是一个阻塞调用，应该在工作线程上执行
     */
    fun getPickupCodes(context: Context): List<PickupCode> {
        return try {
            val database = getDatabase(context)
            runBlocking {
                database.pickupCodeDao().getAllPickupCodesSync()
            }
        } catch (e: Exception) {
            emptyList()
        }
    }
    
    /**
     * 获取待处理（未完成）的取件码
     */
    fun getPendingPickupCodes(context: Context): List<PickupCode> {
        return try {
            val database = getDatabase(context)
            runBlocking {
                database.pickupCodeDao().getPendingPickupCodesSync()
            }
        } catch (e: Exception) {
            emptyList()
        }
    }
    
    /**
     * 获取已完成的取件码
     */
    fun getCompletedPickupCodes(context: Context): List<PickupCode> {
        return try {
            val database = getDatabase(context)
            runBlocking {
                // Filters all rows in memory instead of querying completed ones, so the result
                // keeps the newest-first dateCreated order rather than the completion-time order
                // of the DAO's completed query.
                database.pickupCodeDao().getAllPickupCodesSync().filter { it.isCompleted }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }
    
    /**
     * 根据时间戳获取日期
     */
    private fun formatDate(timestamp: Long): String {
        val date = Date(timestamp)
        // Uses the device's default locale and time zone, so a timestamp on 5 March gives 03-05.
        return SimpleDateFormat("MM-dd", Locale.getDefault()).format(date)
    }
    
    /**
     * 根据时间戳获取时间
     */
    private fun formatTime(timestamp: Long): String {
        val date = Date(timestamp)
        // Uses a 24-hour clock in the default time zone, so 2:07 in the afternoon gives 14:07.
        return SimpleDateFormat("HH:mm", Locale.getDefault()).format(date)
    }
}
