/*
 * Carries the reply to a query about a user's SMS allowance: remaining, used and monthly limit
 * counts.
 */
package com.obmetia.pickupcode.android.data.remote

/**
 * Only success is required; every other field defaults to null, so a reply with just an error or
 * message still builds.
 */
data class UserSmsCountQueryResponse(
    val success: Boolean,
    val remainingSmsCount: Int? = null,
    val usedSmsCount: Int? = null,
    val monthlyLimit: Int? = null,
    val currentMonth: String? = null,
    val message: String? = null,
    val error: String? = null
)
