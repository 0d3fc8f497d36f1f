package com.obmetia.pickupcode.android.domain.repository

import com.obmetia.pickupcode.android.domain.model.PickupCode
import kotlinx.coroutines.flow.Flow

/**
 * Repository interface defining all operations for pickup codes
 * This interface defines the contract that the data layer must implement
 */
interface PickupCodeRepository {
    
    /**
     * Get all pending (not completed) pickup codes as Flow
     */
    fun getPendingPickupCodes(): Flow<List<PickupCode>>
    
    /**
     * Get all completed pickup codes as Flow
     */
    fun getCompletedPickupCodes(): Flow<List<PickupCode>>
    
    /**
     * Get all pickup codes as Flow
     */
    fun getAllPickupCodes(): Flow<List<PickupCode>>
    
    /**
     * Get pending codes count as Flow
     */
    fun getPendingCount(): Flow<Int>
    
    /**
     * Insert a new pickup code
     */
    suspend fun insertPickupCode(pickupCode: PickupCode)
    
    /**
     * Insert multiple pickup codes
     */
    suspend fun insertPickupCodes(pickupCodes: List<PickupCode>)
    
    /**
     * Update an existing pickup code
     */
    suspend fun updatePickupCode(pickupCode: PickupCode)
    
    /**
     * Delete a pickup code
     */
    suspend fun deletePickupCode(pickupCode: PickupCode)
    
    /**
     * Delete pickup code by ID
     */
    suspend fun deletePickupCodeById(id: String)
    
    /**
     * Mark a pickup code as completed
     */
    suspend fun markAsCompleted(id: String)
    
    /**
     * Mark a pickup code as uncompleted
     */
    suspend fun markAsUncompleted(id: String)
    
    /**
     * Delete all completed pickup codes
     */
    suspend fun deleteAllCompletedPickupCodes()
    
    /**
     * Get a specific pickup code by ID
     */
    suspend fun getPickupCodeById(id: String): PickupCode?
}
