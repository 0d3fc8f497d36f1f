/*
 * Overwrites the stored widget flag for showing the address with the given value.
 */
package com.obmetia.pickupcode.android.data.local

import androidx.datastore.preferences.core.MutablePreferences

fun writeWidgetShowAddress(preferences: MutablePreferences, showAddress: Boolean) {
    preferences[SettingsRepository.WIDGET_SHOW_ADDRESS] = showAddress
}
