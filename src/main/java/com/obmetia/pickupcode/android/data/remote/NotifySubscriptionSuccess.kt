package com.obmetia.pickupcode.android.data.remote

/**
 * 通知订阅成功
 */
fun notifySubscriptionSuccess(
    onSuccess: (UserSubscriptionResponse) -> Unit,
    responseBody: ApiResponse<UserSubscriptionResponse>
) {
    // Runs onSuccess on the calling thread, with no thread switch; an envelope without data calls
    // nothing.
    responseBody.data?.let(onSuccess)
}
