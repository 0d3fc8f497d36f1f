/*
 * Adapts a Preferences flow into a pair flow: each collect wraps the caller's collector in
 * ReminderTimeCollector, so mapping happens per emission.
 */
package com.obmetia.pickupcode.android.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ReminderTimeFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Pair<Int, Int>> {
    override suspend fun collect(collector: FlowCollector<Pair<Int, Int>>) {
        upstream.collect(ReminderTimeCollector(collector))
    }
}
