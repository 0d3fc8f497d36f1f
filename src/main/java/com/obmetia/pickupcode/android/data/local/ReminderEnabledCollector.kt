/*
 * Maps each emitted Preferences snapshot to the reminder-enabled flag and forwards it downstream.
 */
package com.obmetia.pickupcode.android.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ReminderEnabledCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key counts as enabled, so new installs emit true.
        downstream.emit(value[SettingsRepository.REMINDER_ENABLED] ?: true)
    }
}
