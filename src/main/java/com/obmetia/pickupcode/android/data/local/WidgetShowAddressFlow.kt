/*
 * Adapts a Preferences flow into a Boolean flow: each collect wraps the caller's collector in
 * WidgetShowAddressCollector, so mapping happens per emission.
 */
package com.obmetia.pickupcode.android.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WidgetShowAddressFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(WidgetShowAddressCollector(collector))
    }
}
