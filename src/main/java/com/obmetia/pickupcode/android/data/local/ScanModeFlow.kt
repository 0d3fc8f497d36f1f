/*
 * Exposes a Preferences flow as a String scan-mode flow: every collect builds a new
 * ScanModeCollector that shares the given repository for normalization.
 */
package com.obmetia.pickupcode.android.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ScanModeFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(ScanModeCollector(collector, repository))
    }
}
