/*
 * Hands onSuccess the entire response, envelope included, as Gson JSON.
 */
package com.obmetia.pickupcode.android.data.remote

import com.google.gson.Gson

internal suspend fun notifyWechatLoginSuccess(
    body: ApiResponse<WeChatLoginResponse>,
    onSuccess: (String) -> Unit
) {
    onSuccess(Gson().toJson(body))
}
