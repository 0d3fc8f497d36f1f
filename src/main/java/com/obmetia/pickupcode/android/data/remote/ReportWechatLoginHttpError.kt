/*
 * Passes the given error message unchanged to the onError callback.
 */
package com.obmetia.pickupcode.android.data.remote

internal suspend fun reportWechatLoginHttpError(
    onError: (String) -> Unit,
    errorMsg: String
) {
    onError(errorMsg)
}
