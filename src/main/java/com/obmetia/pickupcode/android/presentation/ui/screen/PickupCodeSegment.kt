/*
 * A sealed pair of segment kinds: a numeric Long value or raw text.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

internal sealed class PickupCodeSegment {
    data class Numeric(val value: Long) : PickupCodeSegment()
    data class Text(val value: String) : PickupCodeSegment()
}
