package com.obmetia.pickupcode.android.data.remote

/**
 * Hands the response data to onSuccess; the caller has checked that data is present.
 */
internal suspend fun notifyUserLoginSuccess(
    onSuccess: (UserLoginResponse) -> Unit,
    body: ApiResponse<UserLoginResponse>
) {
    // When data is null, onSuccess is simply not called and nothing is reported.
    body.data?.let(onSuccess)
}
