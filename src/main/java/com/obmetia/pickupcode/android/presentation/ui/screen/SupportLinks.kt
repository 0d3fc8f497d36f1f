/*
 * Holds compile-time constant URLs for support documents, for other code to reference by name.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

/** Links to support documents. */
object SupportLinks {
    const val ACTIVITY_SUBMISSION = "https://docs.example/docx/activity-submission?from=from_copylink"

    const val FAQ = "https://docs.example/wiki/faq?from=from_copylink"
}
