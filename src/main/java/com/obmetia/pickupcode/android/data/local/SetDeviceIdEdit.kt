/*
 * Builds an edit block that writes the given device id, replacing any stored one.
 */
package com.obmetia.pickupcode.android.data.local

import androidx.datastore.preferences.core.MutablePreferences

private fun setDeviceIdEdit(deviceId: String): suspend (MutablePreferences) -> Unit = {
    it[SettingsRepository.DEVICE_ID] = deviceId
}
