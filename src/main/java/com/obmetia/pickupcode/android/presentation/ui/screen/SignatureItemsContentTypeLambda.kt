/*
 * Turns a per-option content-type function into the index-based form by reading items[index].
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

internal class SignatureItemsContentTypeLambda(
    private val contentType: (String) -> Any?,
    private val items: List<String>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
