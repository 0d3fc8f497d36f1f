/*
 * Immutable subscription screen state whose defaults describe an idle screen with no error,
 * purchase result or pending price confirmation.
 */
package com.obmetia.pickupcode.android.presentation.viewmodel

import com.android.billingclient.api.BillingResult

data class SubscriptionUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val purchaseResult: BillingResult? = null,
    val priceCheckMessage: String? = null,
    val requiresPriceConfirmation: Boolean = false
)
