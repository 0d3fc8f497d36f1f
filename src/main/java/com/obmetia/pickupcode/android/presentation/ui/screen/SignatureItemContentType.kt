/*
 * Lets a lazy list ask for content type by index: it looks up items[index] and passes that item to
 * contentType.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import kotlin.jvm.functions.Function1

internal class SignatureItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = this.contentType(this.items[index])
}
