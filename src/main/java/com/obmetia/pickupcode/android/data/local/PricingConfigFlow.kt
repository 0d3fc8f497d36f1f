/*
 * Exposes stored preferences as PricingConfig values; each collect call subscribes anew to the
 * preferences flow through its own PricingConfigFlowCollector.
 */
package com.obmetia.pickupcode.android.data.local

import androidx.datastore.preferences.core.Preferences

import com.obmetia.pickupcode.android.domain.model.PricingConfig

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PricingConfigFlow(
    private val flow: Flow<Preferences>
) : Flow<PricingConfig> {
    override suspend fun collect(collector: FlowCollector<PricingConfig>) {
        flow.collect(PricingConfigFlowCollector(collector))
    }
}
