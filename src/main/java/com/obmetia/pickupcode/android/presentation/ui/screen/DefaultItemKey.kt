/*
 * A function object that returns a null key for any item.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

object DefaultItemKey : (Any?) -> Nothing? {

    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
