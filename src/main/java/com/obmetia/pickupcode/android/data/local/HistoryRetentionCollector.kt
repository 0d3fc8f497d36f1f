/*
 * Maps each emitted Preferences snapshot to its stored history retention string and forwards it
 * downstream.
 */
package com.obmetia.pickupcode.android.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class HistoryRetentionCollector(
    private val downstream: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key sends the fixed default text rather than null.
        downstream.emit(value[SettingsRepository.HISTORY_RETENTION] ?: "不删除")
    }
}
