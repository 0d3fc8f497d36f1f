package com.obmetia.pickupcode.android.domain.model

import java.util.UUID

/**
 * Every construction without an id gets a fresh random UUID string, so copy() keeps the id while a
 * new instance never matches an old one; dateAdded is likewise stamped at construction in epoch
 * milliseconds.
 */
data class PickupCode(
    val id: String = UUID.randomUUID().toString(),
    val code: String,
    val courier: String,
    val dateAdded: Long = System.currentTimeMillis(),
    val isCompleted: Boolean = false,
    val location: String = "",
    val phoneNumber: String = "",
    val pickupMessage: String = "",
    val dateCompleted: Long? = null,
    val shortLink: String? = null,
    val deadline: String? = null,
    val packageCount: Int = 1,
    val signature: String? = null,
    val trackingNumber: String? = null,
    val originalSMS: String? = null,
    val requiresProToView: Boolean = false
)
