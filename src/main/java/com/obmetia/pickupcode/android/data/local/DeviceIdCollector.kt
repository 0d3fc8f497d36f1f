/*
 * Turns each preferences snapshot into the stored device id, and passes null downstream when that
 * key is absent.
 */
package com.obmetia.pickupcode.android.data.local

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class DeviceIdCollector(
    private val downstream: FlowCollector<String?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[SettingsRepository.DEVICE_ID])
    }
}
