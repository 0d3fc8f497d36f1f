/*
 * Copies all four PricingConfig fields into mutable preferences, overwriting earlier pricing; an
 * instance works as a suspending block that receives MutablePreferences.
 */
package com.obmetia.pickupcode.android.data.local

import androidx.datastore.preferences.core.MutablePreferences

import com.obmetia.pickupcode.android.domain.model.PricingConfig

internal class UpdatePricingConfigAction(
    private val config: PricingConfig
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[SettingsRepository.MONTHLY_PRICE] = config.monthlyPrice
        preferences[SettingsRepository.YEARLY_PRICE] = config.yearlyPrice
        preferences[SettingsRepository.LIFETIME_PRICE] = config.lifetimePrice
        // Storing the time lets PricingConfigFlowCollector read it back rather than using the
        // current clock.
        preferences[SettingsRepository.PRICING_LAST_UPDATE] = config.lastUpdateTime
    }
}
