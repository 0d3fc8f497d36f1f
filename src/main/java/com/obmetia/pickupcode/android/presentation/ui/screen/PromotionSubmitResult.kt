/*
 * Immutable record of a promotion submission's outcome; expirationDate may be null.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

data class PromotionSubmitResult(
    val success: Boolean,
    val message: String,
    val grantedPro: Boolean,
    val expirationDate: String?
)
