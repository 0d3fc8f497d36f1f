/*
 * Writes the reminder hour and minute into one mutable preferences object, so a single edit stores
 * both. Neither value is range-checked.
 */
package com.obmetia.pickupcode.android.data.local

import androidx.datastore.preferences.core.MutablePreferences

fun writeReminderTime(preferences: MutablePreferences, hour: Int, minute: Int) {
    preferences[SettingsRepository.REMINDER_HOUR] = hour
    preferences[SettingsRepository.REMINDER_MINUTE] = minute
}
