/*
 * Forwards errorMsg unchanged to onError for the WeChat login exception path.
 */
package com.obmetia.pickupcode.android.data.remote

internal suspend fun reportWechatLoginException(
    onError: (String) -> Unit,
    errorMsg: String
) {
    onError(errorMsg)
}
