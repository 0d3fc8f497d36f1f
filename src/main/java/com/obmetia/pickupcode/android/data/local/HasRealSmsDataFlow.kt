/*
 * Maps each preferences snapshot to one boolean by wrapping the downstream collector in
 * HasRealSmsDataFlowCollector whenever collection starts.
 */
package com.obmetia.pickupcode.android.data.local

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class HasRealSmsDataFlow(
    private val flow: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(HasRealSmsDataFlowCollector(collector))
    }
}
