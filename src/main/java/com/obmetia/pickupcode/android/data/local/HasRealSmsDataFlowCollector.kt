/*
 * Emits the stored HAS_REAL_SMS_DATA flag for every preferences snapshot, and false whenever that
 * key has never been written.
 */
package com.obmetia.pickupcode.android.data.local

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class HasRealSmsDataFlowCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SettingsRepository.HAS_REAL_SMS_DATA] ?: false)
    }
}
