/*
 * A no-op handler for click parameters where a tap should do nothing.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

internal fun emptyClickAction() {}
