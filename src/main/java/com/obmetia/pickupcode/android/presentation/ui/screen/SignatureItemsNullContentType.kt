/*
 * Returns null for every option, so all items share one content type.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

internal object SignatureItemsNullContentType : Function1<String, Any?> {
    override fun invoke(it: String): Any? = null
}
