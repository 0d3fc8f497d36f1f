/*
 * Forwards errorMsg unchanged to onError for the user login exception path.
 */
package com.obmetia.pickupcode.android.data.remote

internal suspend fun reportUserLoginException(
    onError: (String) -> Unit,
    errorMsg: String
) {
    onError(errorMsg)
}
