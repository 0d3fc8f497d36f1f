/*
 * Adapts a Preferences flow into a String flow: each collect wraps the caller's collector in
 * HistoryRetentionCollector, so mapping happens per emission.
 */
package com.obmetia.pickupcode.android.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class HistoryRetentionFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(HistoryRetentionCollector(collector))
    }
}
