/*
 * Presents a preferences flow as a flow of the current user id. Each collect wraps the caller's
 * collector, so every snapshot emits once, unchanged ids included.
 */
package com.obmetia.pickupcode.android.data.local

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CurrentUserIdFlow(private val upstream: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(CurrentUserIdCollector(collector))
    }
}
