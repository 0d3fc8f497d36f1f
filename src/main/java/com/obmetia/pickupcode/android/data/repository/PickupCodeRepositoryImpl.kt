package com.obmetia.pickupcode.android.data.repository

import com.obmetia.pickupcode.android.data.local.PickupCodeDao
import com.obmetia.pickupcode.android.data.local.SettingsRepository
import com.obmetia.pickupcode.android.domain.model.PickupCode
import com.obmetia.pickupcode.android.domain.repository.PickupCodeRepository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import java.util.concurrent.TimeUnit

/**
 * Every member passes straight through to the DAO; filtering, ordering and completion rules all
 * live in the DAO queries.
 *
 * settingsRepository is optional and only read by [syncData] for the history retention setting;
 * without it syncData deletes nothing.
 */
class PickupCodeRepositoryImpl(
    private val pickupCodeDao: PickupCodeDao,
    private val settingsRepository: SettingsRepository? = null
) : PickupCodeRepository {
    
    /**
     * Each returned Flow comes from the DAO and emits again whenever the underlying rows change.
     */
    override fun getPendingPickupCodes(): Flow<List<PickupCode>> {
        return pickupCodeDao.getPendingPickupCodes()
    }
    
    override fun getCompletedPickupCodes(): Flow<List<PickupCode>> {
        return pickupCodeDao.getCompletedPickupCodes()
    }
    
    override fun getAllPickupCodes(): Flow<List<PickupCode>> {
        return pickupCodeDao.getAllPickupCodes()
    }
    
    /**
     * Returns null when no row has this id.
     */
    override suspend fun getPickupCodeById(id: String): PickupCode? {
        return pickupCodeDao.getPickupCodeById(id)
    }
    
    override fun getPendingCount(): Flow<Int> {
        return pickupCodeDao.getPendingCount()
    }
    
    override suspend fun insertPickupCode(pickupCode: PickupCode) {
        pickupCodeDao.insertPickupCode(pickupCode)
    }
    
    override suspend fun insertPickupCodes(pickupCodes: List<PickupCode>) {
        pickupCodeDao.insertPickupCodes(pickupCodes)
    }
    
    override suspend fun updatePickupCode(pickupCode: PickupCode) {
        pickupCodeDao.updatePickupCode(pickupCode)
    }
    
    override suspend fun deletePickupCode(pickupCode: PickupCode) {
        pickupCodeDao.deletePickupCode(pickupCode)
    }
    
    override suspend fun deletePickupCodeById(id: String) {
        pickupCodeDao.deletePickupCodeById(id)
    }
    
    /**
     * Only the completion flag is changed by id, so callers don't need to load the whole object
     * first.
     */
    override suspend fun markAsCompleted(id: String) {
        pickupCodeDao.markAsCompleted(id)
    }
    
    override suspend fun markAsUncompleted(id: String) {
        pickupCodeDao.markAsUncompleted(id)
    }
    
    override suspend fun deleteAllCompletedPickupCodes() {
        pickupCodeDao.deleteAllCompletedPickupCodes()
    }
    
    /**
     * 获取所有取件码（包括已完成）- 同步版本
     */
    suspend fun getAllPickupCodesSync(): List<PickupCode> {
        return pickupCodeDao.getAllPickupCodesSync()
    }

    /**
     * Applies the history retention setting: completed codes picked up longer ago than the chosen
     * span ("7天", "30天", ...) are deleted; pending codes are kept, and "不删除" keeps everything.
     */
    suspend fun syncData() {
        val retention = settingsRepository?.historyRetention?.first() ?: return
        // "N天" 取天数；"不删除" 等无天数的值不清理
        val days = retention.removeSuffix("天").toLongOrNull() ?: return
        val cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days)
        pickupCodeDao.deleteCompletedPickupCodesBefore(cutoff)
    }
}
