/*
 * Forwards errorMsg unchanged to onError for a user login HTTP error.
 */
package com.obmetia.pickupcode.android.data.remote

internal suspend fun reportUserLoginHttpError(
    onError: (String) -> Unit,
    errorMsg: String
) {
    onError(errorMsg)
}
