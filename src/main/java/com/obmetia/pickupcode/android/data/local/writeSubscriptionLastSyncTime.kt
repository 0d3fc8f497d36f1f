/*
 * Overwrites the subscription last-sync entry with the given timestamp, without checking its
 * value.
 */
package com.obmetia.pickupcode.android.data.local

import androidx.datastore.preferences.core.MutablePreferences

fun writeSubscriptionLastSyncTime(preferences: MutablePreferences, timestamp: Long) {
    preferences[SettingsRepository.SUBSCRIPTION_LAST_SYNC] = timestamp
}
