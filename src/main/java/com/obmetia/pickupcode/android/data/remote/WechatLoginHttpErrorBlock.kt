package com.obmetia.pickupcode.android.data.remote

/**
 * Passes the HTTP status text to onError unchanged.
 */
internal suspend fun wechatLoginHttpErrorBlock(
    onError: (String) -> Unit,
    errorMsg: String
) {
    onError(errorMsg)
}
