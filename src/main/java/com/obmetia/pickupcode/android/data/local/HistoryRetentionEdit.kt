/*
 * Builds an edit block that stores the history retention setting as a raw string.
 */
package com.obmetia.pickupcode.android.data.local

import androidx.datastore.preferences.core.MutablePreferences

private fun historyRetentionEdit(retention: String): suspend (MutablePreferences) -> Unit = {
    it[SettingsRepository.HISTORY_RETENTION] = retention
}
