/*
 * Maps each emitted Preferences snapshot to the widget's show-address flag and forwards it
 * downstream.
 */
package com.obmetia.pickupcode.android.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class WidgetShowAddressCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key counts as true, so the address shows by default.
        downstream.emit(value[SettingsRepository.WIDGET_SHOW_ADDRESS] ?: true)
    }
}
