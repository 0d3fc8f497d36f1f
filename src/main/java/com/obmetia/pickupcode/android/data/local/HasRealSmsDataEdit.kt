/*
 * Builds an edit block that stores the flag saying whether real SMS data is present.
 */
package com.obmetia.pickupcode.android.data.local

import androidx.datastore.preferences.core.MutablePreferences

private fun hasRealSmsDataEdit(hasData: Boolean): suspend (MutablePreferences) -> Unit = {
    it[SettingsRepository.HAS_REAL_SMS_DATA] = hasData
}
