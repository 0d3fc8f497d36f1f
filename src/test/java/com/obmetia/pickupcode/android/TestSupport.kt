package com.obmetia.pickupcode.android

import com.obmetia.pickupcode.android.data.local.AppDatabase
import com.obmetia.pickupcode.android.data.local.DatabaseSingleton
import com.obmetia.pickupcode.android.util.WeChatHelper

/**
 * The app's singletons outlive a Robolectric test; call from @After so the next test's application
 * starts on a fresh database with nobody logged in.
 */
fun resetAppState() {
    val field = DatabaseSingleton::class.java.declaredFields.first { it.type == AppDatabase::class.java }
        .apply { isAccessible = true }
    (field.get(DatabaseSingleton) as AppDatabase?)?.close()
    field.set(DatabaseSingleton, null)
    WeChatHelper._currentUser.value = null
    WeChatHelper._loginState.value = null
}
