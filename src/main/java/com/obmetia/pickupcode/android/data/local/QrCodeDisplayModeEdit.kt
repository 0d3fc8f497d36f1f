/*
 * Builds an edit block that stores the QR code display mode string without checking its value.
 */
package com.obmetia.pickupcode.android.data.local

import androidx.datastore.preferences.core.MutablePreferences

private fun qrCodeDisplayModeEdit(mode: String): suspend (MutablePreferences) -> Unit = {
    it[SettingsRepository.QR_CODE_DISPLAY_MODE] = mode
}
