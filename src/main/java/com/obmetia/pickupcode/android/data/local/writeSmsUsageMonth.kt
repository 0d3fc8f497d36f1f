/*
 * Stores the month under the key the caller supplies. A null month removes the key, so readers see
 * it as unset rather than empty.
 */
package com.obmetia.pickupcode.android.data.local

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

fun writeSmsUsageMonth(
    preferences: MutablePreferences,
    month: String?,
    key: Preferences.Key<String>,
) {
    if (month == null) {
        preferences.remove(key)
    } else {
        preferences[key] = month
    }
}
