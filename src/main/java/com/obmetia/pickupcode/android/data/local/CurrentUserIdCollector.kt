/*
 * Turns each preferences snapshot into the stored current user id, and passes null downstream when
 * no user id is saved.
 */
package com.obmetia.pickupcode.android.data.local

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class CurrentUserIdCollector(
    private val downstream: FlowCollector<String?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[SettingsRepository.CURRENT_USER_ID])
    }
}
