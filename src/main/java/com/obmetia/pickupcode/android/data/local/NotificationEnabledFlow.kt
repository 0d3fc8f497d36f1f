/*
 * Presents a preferences flow as a flow of the notification setting. Each collect wraps the
 * caller's collector and emits one non-null Boolean per snapshot.
 */
package com.obmetia.pickupcode.android.data.local

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class NotificationEnabledFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(NotificationEnabledCollector(collector))
    }
}
