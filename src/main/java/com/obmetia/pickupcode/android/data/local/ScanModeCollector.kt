/*
 * Forwards each Preferences snapshot's scan mode after passing it through the repository's
 * normalizeScanMode.
 */
package com.obmetia.pickupcode.android.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ScanModeCollector(
    private val downstream: FlowCollector<String>,
    private val repository: SettingsRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The raw value, null when the key is unset, goes to normalizeScanMode unchanged, and its
        // result is emitted.
        downstream.emit(repository.normalizeScanMode(value[SettingsRepository.SCAN_MODE]))
    }
}
