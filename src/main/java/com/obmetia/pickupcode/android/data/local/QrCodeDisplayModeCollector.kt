/*
 * Maps each emitted Preferences snapshot to its stored QR code display mode string and forwards it
 * downstream.
 */
package com.obmetia.pickupcode.android.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class QrCodeDisplayModeCollector(
    private val downstream: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key emits the fixed default text, so collectors never receive null.
        downstream.emit(value[SettingsRepository.QR_CODE_DISPLAY_MODE] ?: "全部展示")
    }
}
