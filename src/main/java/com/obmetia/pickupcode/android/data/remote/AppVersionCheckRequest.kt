/*
 * Request body for the version check; platform defaults to Android.
 */
package com.obmetia.pickupcode.android.data.remote

data class AppVersionCheckRequest(
    val currentVersion: String,
    val platform: String = "Android",
    val deviceId: String? = null,
    val userId: String? = null
)
