/*
 * Builds one PricingConfig from each preferences snapshot and passes it downstream, with fixed
 * fallback prices for keys that are absent.
 */
package com.obmetia.pickupcode.android.data.local

import androidx.datastore.preferences.core.Preferences

import com.obmetia.pickupcode.android.domain.model.PricingConfig

import kotlinx.coroutines.flow.FlowCollector

class PricingConfigFlowCollector(
    private val collector: FlowCollector<PricingConfig>
) : FlowCollector<Preferences> {
    /**
     * Each key falls back on its own, so partly stored pricing mixes stored and default prices;
     * without a stored update time, lastUpdateTime is the clock at emission.
     */
    override suspend fun emit(value: Preferences) {
        collector.emit(
            PricingConfig(
                monthlyPrice = value[SettingsRepository.MONTHLY_PRICE] ?: 0.01,
                yearlyPrice = value[SettingsRepository.YEARLY_PRICE] ?: 0.02,
                lifetimePrice = value[SettingsRepository.LIFETIME_PRICE] ?: 0.03,
                lastUpdateTime = value[SettingsRepository.PRICING_LAST_UPDATE] ?: System.currentTimeMillis()
            )
        )
    }
}
