/*
 * A cached subscription whose timed plans fall back to FREE once their parsed expiry has passed.
 */
package com.obmetia.pickupcode.android.domain.model

data class CachedSubscription(
    val state: SubscriptionState,
    val expiryDate: String?,
    val activationMethod: String?,
    val userId: String?
) {
    fun effectiveState(nowMillis: Long = System.currentTimeMillis()): SubscriptionState {
        if (state == SubscriptionState.FREE || state == SubscriptionState.PRO_LIFETIME) return state
        // An absent or unparseable expiry keeps the cached state.
        val exp = parseSubscriptionExpiryMillis(expiryDate) ?: return state
        return if (exp < nowMillis) SubscriptionState.FREE else state
    }
}
