/*
 * Turns each Preferences snapshot into an hour and minute pair for the reminder time.
 */
package com.obmetia.pickupcode.android.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ReminderTimeCollector(
    private val downstream: FlowCollector<Pair<Int, Int>>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Each part defaults on its own: with only hour 7 stored this emits (7, 0), and with
        // neither stored it emits (18, 0).
        downstream.emit(
            (value[SettingsRepository.REMINDER_HOUR] ?: 18) to
                (value[SettingsRepository.REMINDER_MINUTE] ?: 0),
        )
    }
}
