/*
 * Lists the plan states: two free states and four paid Pro periods.
 */
package com.obmetia.pickupcode.android.domain.model

enum class SubscriptionState {
    FREE, FREE_TRIAL, PRO_WEEKLY, PRO_MONTHLY, PRO_YEARLY, PRO_LIFETIME
}
