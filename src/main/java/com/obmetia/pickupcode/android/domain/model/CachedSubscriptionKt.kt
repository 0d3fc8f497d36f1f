/*
 * Turns subscription expiry text into epoch milliseconds by trying ISO UTC timestamps with and
 * without milliseconds, then local date-time and date-only forms, and returns null when no pattern
 * fits exactly.
 */
@file:JvmName("CachedSubscriptionKt")

package com.obmetia.pickupcode.android.domain.model

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

private const val DAY_MILLIS = 24 * 60 * 60 * 1000L

internal fun parseSubscriptionExpiryMillis(raw: String?): Long? {
    // Blank input or the literal text "null" gives null.
    val trimmed = raw?.trim()?.takeIf { it.isNotEmpty() && it != "null" } ?: return null
    val patterns = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" to TimeZone.getTimeZone("UTC"),
        "yyyy-MM-dd'T'HH:mm:ss'Z'" to TimeZone.getTimeZone("UTC"),
        "yyyy-MM-dd HH:mm:ss" to TimeZone.getDefault(),
        "yyyy-MM-dd" to TimeZone.getDefault()
    )
    for ((pattern, zone) in patterns) {
        // Strict parsing rejects out-of-range fields such as month 13.
        val format = SimpleDateFormat(pattern, Locale.US).apply {
            isLenient = false
            timeZone = zone
        }
        val pos = ParsePosition(0)
        val date: Date = format.parse(trimmed, pos) ?: continue
        // A match that leaves trailing text, such as a time after a date, moves on to the next
        // pattern.
        if (pos.index != trimmed.length) continue
        // A date-only value stays valid through the end of that day
        return if (pattern == "yyyy-MM-dd") date.time + DAY_MILLIS else date.time
    }
    return null
}
