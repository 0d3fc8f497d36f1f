/*
 * Builds an edit block that stores whether notifications are enabled, overwriting any earlier
 * value.
 */
package com.obmetia.pickupcode.android.data.local

import androidx.datastore.preferences.core.MutablePreferences

private fun notificationEnabledEdit(enabled: Boolean): suspend (MutablePreferences) -> Unit = {
    it[SettingsRepository.NOTIFICATION_ENABLED] = enabled
}
