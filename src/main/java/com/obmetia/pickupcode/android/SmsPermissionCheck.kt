/*
 * Reads whether the app currently holds the SMS permissions, writes the result to shared state and
 * logs it.
 */
package com.obmetia.pickupcode.android

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.obmetia.pickupcode.android.util.PermissionManager
import kotlinx.coroutines.CoroutineScope

class SmsPermissionCheck(
    private val context: Context,
    private val hasSMSPermissions: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The check runs again on every call, so a permission granted or revoked later is picked
        // up.
        hasSMSPermissions.value = PermissionManager.hasSMSPermissions(context)
        Log.d("MainActivity", "短信权限状态: ${hasSMSPermissions.value}")
    }
}
