/*
 * Adapts a Preferences flow into a String flow: each collect wraps the caller's collector in
 * QrCodeDisplayModeCollector, so mapping happens per emission.
 */
package com.obmetia.pickupcode.android.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class QrCodeDisplayModeFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(QrCodeDisplayModeCollector(collector))
    }
}
