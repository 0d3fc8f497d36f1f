/*
 * Builds an edit block that writes the given string under the app-version key.
 */
package com.obmetia.pickupcode.android.data.local

import androidx.datastore.preferences.core.MutablePreferences

private fun appVersionEdit(resolved: String): suspend (MutablePreferences) -> Unit = {
    it[SettingsRepository.APP_VERSION] = resolved
}
