/*
 * Forwards errorMsg unchanged to onError for a server-reported WeChat login failure.
 */
package com.obmetia.pickupcode.android.data.remote

internal suspend fun reportWechatLoginFailure(
    onError: (String) -> Unit,
    errorMsg: String
) {
    onError(errorMsg)
}
