/*
 * Presents a preferences flow as a flow of the app version. Each collect wraps the caller's
 * collector, so every upstream snapshot emits one value, repeats included.
 */
package com.obmetia.pickupcode.android.data.local

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AppVersionFlow(private val upstream: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(AppVersionCollector(collector))
    }
}
