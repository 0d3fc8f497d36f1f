/*
 * Defines the Room queries on the pickup_codes table, many in two forms: a Flow that Room re-emits
 * whenever the table changes, and a suspend call that returns one snapshot. Rows are split by
 * is_completed, and marking a row complete or pending sets or clears date_completed together with
 * that flag, which the cleanup deletes rely on.
 */
package com.obmetia.pickupcode.android.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import com.obmetia.pickupcode.android.domain.model.PickupCode

import kotlinx.coroutines.flow.Flow

/**
 * 取件码数据访问对象
 */
@Dao
interface PickupCodeDao {
    
    /**
     * A row whose key already exists is replaced whole instead of causing an error, so inserting
     * the same code again overwrites it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPickupCode(pickupCode: PickupCode)
    
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPickupCodes(pickupCodes: List<PickupCode>)
    
    @Update
    suspend fun updatePickupCode(pickupCode: PickupCode)
    
    @Delete
    suspend fun deletePickupCode(pickupCode: PickupCode)
    
    /**
     * Deletes by id without loading the row first, and an unknown id deletes nothing.
     */
    @Query("DELETE FROM pickup_codes WHERE id = :id")
    suspend fun deletePickupCodeById(id: String)
    
    @Query("SELECT * FROM pickup_codes ORDER BY dateCreated DESC")
    fun getAllPickupCodes(): Flow<List<PickupCode>>
    
    @Query("SELECT * FROM pickup_codes ORDER BY dateCreated DESC")
    suspend fun getAllPickupCodesSync(): List<PickupCode>
    
    @Query("SELECT * FROM pickup_codes WHERE is_completed = 0 ORDER BY dateCreated DESC")
    fun getPendingPickupCodes(): Flow<List<PickupCode>>
    
    @Query("SELECT * FROM pickup_codes WHERE is_completed = 0 ORDER BY dateCreated DESC")
    suspend fun getPendingPickupCodesSync(): List<PickupCode>
    
    /**
     * Sorted by completion time, newest first, unlike the other lists, which sort by creation
     * time.
     */
    @Query("SELECT * FROM pickup_codes WHERE is_completed = 1 ORDER BY date_completed DESC")
    fun getCompletedPickupCodes(): Flow<List<PickupCode>>
    
    @Query("SELECT COUNT(*) FROM pickup_codes WHERE is_completed = 0")
    suspend fun getPendingCountSync(): Int
    
    @Query("SELECT COUNT(*) FROM pickup_codes WHERE is_completed = 0")
    fun getPendingCount(): Flow<Int>
    
    @Query("SELECT * FROM pickup_codes WHERE id = :id")
    suspend fun getPickupCodeById(id: String): PickupCode?
    
    @Query("UPDATE pickup_codes SET is_completed = 1, date_completed = :dateCompleted WHERE id = :id")
    suspend fun markAsCompleted(id: String, dateCompleted: Long = System.currentTimeMillis())
    
    /**
     * Clearing date_completed keeps the pair consistent, so a pending row carries no completion
     * time.
     */
    @Query("UPDATE pickup_codes SET is_completed = 0, date_completed = NULL WHERE id = :id")
    suspend fun markAsUncompleted(id: String)
    
    /**
     * Removes every completed row whatever its age, while deleteCompletedPickupCodesBefore applies
     * a time limit.
     */
    @Query("DELETE FROM pickup_codes WHERE is_completed = 1")
    suspend fun deleteAllCompletedPickupCodes()

    /**
     * Deletes completed rows whose completion time is before cutoff (epoch milliseconds); pending
     * rows are kept.
     */
    @Query("DELETE FROM pickup_codes WHERE is_completed = 1 AND date_completed < :cutoff")
    suspend fun deleteCompletedPickupCodesBefore(cutoff: Long)
}
