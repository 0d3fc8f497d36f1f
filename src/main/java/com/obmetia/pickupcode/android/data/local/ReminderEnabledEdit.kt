/*
 * Builds an edit block that stores whether reminders are enabled, overwriting any earlier value.
 */
package com.obmetia.pickupcode.android.data.local

import androidx.datastore.preferences.core.MutablePreferences

private fun reminderEnabledEdit(enabled: Boolean): suspend (MutablePreferences) -> Unit = {
    it[SettingsRepository.REMINDER_ENABLED] = enabled
}
