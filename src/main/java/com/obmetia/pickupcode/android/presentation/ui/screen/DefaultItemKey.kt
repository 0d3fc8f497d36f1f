package com.obmetia.pickupcode.android.presentation.ui.screen

/**
 * Key function that always returns null for every item.
 */
object DefaultItemKey : (Any?) -> Nothing? {

    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
