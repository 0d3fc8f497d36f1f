/*
 * Builds an edit block that stores an already resolved id under the device-id key.
 */
package com.obmetia.pickupcode.android.data.local

import androidx.datastore.preferences.core.MutablePreferences

private fun resolvedDeviceIdEdit(resolvedId: String): suspend (MutablePreferences) -> Unit = {
    it[SettingsRepository.DEVICE_ID] = resolvedId
}
