/*
 * Turns each preferences snapshot into the notification setting. An absent key counts as enabled,
 * so a store without this key emits true.
 */
package com.obmetia.pickupcode.android.data.local

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class NotificationEnabledCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[SettingsRepository.NOTIFICATION_ENABLED] ?: true)
    }
}
