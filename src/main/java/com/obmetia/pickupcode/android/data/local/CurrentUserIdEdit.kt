/*
 * Builds an edit block for the current user id: a non-null id is stored under its key, and null
 * removes that key.
 */
package com.obmetia.pickupcode.android.data.local

import androidx.datastore.preferences.core.MutablePreferences

private fun currentUserIdEdit(userId: String?): suspend (MutablePreferences) -> Unit = {
    if (userId != null) {
        it[SettingsRepository.CURRENT_USER_ID] = userId
    } else {
        it.remove(SettingsRepository.CURRENT_USER_ID)
    }
}
