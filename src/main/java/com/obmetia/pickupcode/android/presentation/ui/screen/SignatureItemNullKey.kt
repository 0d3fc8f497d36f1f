/*
 * Ignores whatever item it is given and always returns null.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import kotlin.jvm.functions.Function1

internal object SignatureItemNullKey : Function1<Any, Void?> {
    override fun invoke(item: Any): Void? = null
}
