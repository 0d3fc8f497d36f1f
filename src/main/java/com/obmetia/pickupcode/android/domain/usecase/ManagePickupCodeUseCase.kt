/*
 * Puts a result-wrapping layer over a PickupCodeRepository. The four Flow getters return the
 * repository's flows unchanged. Each suspend write method calls one repository method inside
 * try/catch, so a thrown Exception comes back as Result.failure instead of propagating.
 * validatePickupCode is a pure check that nothing in this class runs, so callers must call it
 * themselves before addPickupCode.
 */
package com.obmetia.pickupcode.android.domain.usecase

import com.obmetia.pickupcode.android.domain.model.PickupCode
import com.obmetia.pickupcode.android.domain.repository.PickupCodeRepository
import kotlinx.coroutines.flow.Flow

/**
 * Use case for managing pickup codes
 * Contains business logic for pickup code operations
 */
class ManagePickupCodeUseCase(
    private val repository: PickupCodeRepository
) {
    
    /**
     * Get all pending (not completed) pickup codes
     */
    fun getPendingPickupCodes(): Flow<List<PickupCode>> {
        return repository.getPendingPickupCodes()
    }
    
    /**
     * Get all completed pickup codes
     */
    fun getCompletedPickupCodes(): Flow<List<PickupCode>> {
        return repository.getCompletedPickupCodes()
    }
    
    /**
     * Get all pickup codes
     */
    fun getAllPickupCodes(): Flow<List<PickupCode>> {
        return repository.getAllPickupCodes()
    }
    
    /**
     * Get count of pending pickup codes
     */
    fun getPendingCount(): Flow<Int> {
        return repository.getPendingCount()
    }
    
    /**
     * Add a new pickup code
     */
    suspend fun addPickupCode(
        code: String,
        courier: String,
        location: String = "",
        phoneNumber: String = "",
        deadline: String = ""
    ): Result<PickupCode> {
        return try {
            // courier is stored as given, while code, location, phoneNumber and deadline are
            // trimmed, so a code of " A12 " is saved as "A12".
            val pickupCode = PickupCode(
                code = code.trim(),
                courier = courier,
                location = location.trim(),
                phoneNumber = phoneNumber.trim(),
                deadline = deadline.trim()
            )
            repository.insertPickupCode(pickupCode)
            // Returns the same instance that was inserted, so the caller sees the trimmed values.
            Result.success(pickupCode)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * Update an existing pickup code
     */
    suspend fun updatePickupCode(pickupCode: PickupCode): Result<Unit> {
        return try {
            repository.updatePickupCode(pickupCode)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * Mark a pickup code as completed
     */
    suspend fun markAsCompleted(id: String): Result<Unit> {
        return try {
            repository.markAsCompleted(id)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * Delete a pickup code
     */
    suspend fun deletePickupCode(id: String): Result<Unit> {
        return try {
            repository.deletePickupCodeById(id)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * Delete all completed pickup codes
     */
    suspend fun deleteAllCompleted(): Result<Unit> {
        return try {
            repository.deleteAllCompletedPickupCodes()
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * Get a specific pickup code by ID
     */
    suspend fun getPickupCodeById(id: String): PickupCode? {
        // Unlike the write methods this has no try/catch, so repository exceptions reach the
        // caller directly.
        return repository.getPickupCodeById(id)
    }
    
    /**
     * Validate pickup code input
     */
    fun validatePickupCode(code: String): ValidationResult {
        // Checks run in order and the first match wins: "  " is Empty rather than TooShort, "ab"
        // is TooShort, and "ab c" is InvalidCharacters. Length is measured on the untrimmed
        // string, so "abc " passes the length checks and is then rejected by the pattern.
        return when {
            code.isBlank() -> ValidationResult.Empty
            code.length < 3 -> ValidationResult.TooShort
            code.length > 12 -> ValidationResult.TooLong
            // matches needs the whole string to fit the pattern, so one space or other symbol
            // anywhere makes the code invalid.
            !code.matches(Regex("[A-Za-z0-9\\-]+")) -> ValidationResult.InvalidCharacters
            else -> ValidationResult.Valid
        }
    }
    
    /**
     * Each case is a singleton object, so callers can compare results by identity or with is
     * checks.
     */
    sealed class ValidationResult {
        object Valid : ValidationResult()
        object Empty : ValidationResult()
        object TooShort : ValidationResult()
        object TooLong : ValidationResult()
        object InvalidCharacters : ValidationResult()
        
        fun isValid() = this is Valid
        /**
         * The when is exhaustive over the sealed cases, and it returns null only for Valid.
         */
        fun getErrorMessage() = when (this) {
            is Valid -> null
            is Empty -> "取件码不能为空"
            is TooShort -> "取件码长度不能少于3位"
            is TooLong -> "取件码长度不能超过12位"
            is InvalidCharacters -> "取件码只能包含字母、数字和短横线"
        }
    }
}
