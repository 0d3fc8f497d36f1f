/*
 * Turns a per-option key function into an index-based one by reading items[index].
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

internal class SignatureItemsKeyLambda(
    private val key: (String) -> Any,
    private val items: List<String>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
