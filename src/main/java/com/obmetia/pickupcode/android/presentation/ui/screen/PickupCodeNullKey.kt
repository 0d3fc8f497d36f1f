/*
 * A key function that returns null for every item, whatever its type or value.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

private object PickupCodeNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
