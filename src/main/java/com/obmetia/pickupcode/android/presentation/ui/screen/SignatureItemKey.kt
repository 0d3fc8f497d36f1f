/*
 * Applies the per-item key function to items[index], giving a key lookup by position.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import kotlin.jvm.functions.Function1

internal class SignatureItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(this.items[index])
}
