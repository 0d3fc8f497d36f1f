/*
 * Forwards errorMsg directly to onError without any thread switch.
 */
package com.obmetia.pickupcode.android.data.remote

/**
 * 报告订阅失败
 */
fun reportSubscriptionFailure(onError: (String) -> Unit, errorMsg: String) {
    onError(errorMsg)
}
