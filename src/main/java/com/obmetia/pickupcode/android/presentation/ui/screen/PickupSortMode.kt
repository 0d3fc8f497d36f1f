/*
 * Three sort orders for pickup entries: by time, signature or code.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

internal enum class PickupSortMode { TIME, SIGNATURE, CODE }
