/*
 * Builds an edit block that writes a cached subscription into preferences. The state is stored as
 * its enum constant name. The expiry date, activation method and user id are each passed through
 * setOrRemove rather than assigned directly.
 */
package com.obmetia.pickupcode.android.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.obmetia.pickupcode.android.domain.model.CachedSubscription

private fun SettingsRepository.cachedSubscriptionEdit(
    subscription: CachedSubscription
): suspend (MutablePreferences) -> Unit = {
    it[SettingsRepository.SUBSCRIPTION_STATE] = subscription.state.name
    it.setOrRemove(SettingsRepository.SUBSCRIPTION_EXPIRY, subscription.expiryDate)
    it.setOrRemove(SettingsRepository.SUBSCRIPTION_ACTIVATION, subscription.activationMethod)
    it.setOrRemove(SettingsRepository.SUBSCRIPTION_USER_ID, subscription.userId)
}
