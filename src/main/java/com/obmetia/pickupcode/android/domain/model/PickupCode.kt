/*
 * Holds one pickup code as a Room row. Only code and courier lack defaults, so each new row gets a
 * random UUID id and the current time in milliseconds.
 */
package com.obmetia.pickupcode.android.domain.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * Room stores dateAdded in the column dateCreated, so raw SQL must use that column name, not the
 * property name.
 */
@Entity(tableName = "pickup_codes")
data class PickupCode(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val code: String,
    val courier: String,
    @ColumnInfo(name = "dateCreated") val dateAdded: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "is_completed") val isCompleted: Boolean = false,
    val location: String = "",
    val phoneNumber: String = "",
    val pickupMessage: String = "",
    @ColumnInfo(name = "date_completed") val dateCompleted: Long? = null,
    val shortLink: String? = null,
    val deadline: String? = null,
    val packageCount: Int = 1,
    val signature: String? = null,
    val trackingNumber: String? = null,
    val originalSMS: String? = null,
    val requiresProToView: Boolean = false
)
