/*
 * Adapts the callback-based getUserSubscription call to a waiting continuation. The success
 * callback resumes it with the response, and the error callback or a thrown exception resumes it
 * with null, so the caller receives either a response or null.
 */
package com.obmetia.pickupcode.android.presentation.viewmodel

import com.obmetia.pickupcode.android.data.remote.ApiManager
import com.obmetia.pickupcode.android.data.remote.UserSubscriptionResponse

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope

/**
 * 请求用户订阅信息，成功时回传结果，失败或异常时回传 null。
 */
internal suspend fun CoroutineScope.fetchUserSubscriptionJob(
    manager: ApiManager,
    userId: String,
    continuation: CancellableContinuation<UserSubscriptionResponse?>
) {
    try {
        manager.getUserSubscription(
            userId,
            { response: UserSubscriptionResponse ->
                println("✅ getUserSubscription 成功 -> userId=$userId")
                // isActive becomes false once the continuation is resumed or cancelled, so this
                // check stops a second resume, which would throw.
                if (continuation.isActive) {
                    continuation.resume(response)
                }
            },
            { error: String ->
                println("⚠️ getUserSubscription 返回错误 -> userId=$userId, error=$error")
                if (continuation.isActive) {
                    continuation.resume(null)
                }
            }
        )
    } catch (e: Exception) {
        println("❌ getUserSubscription 异常 -> userId=$userId, error=${e.message}")
        if (continuation.isActive) {
            continuation.resume(null)
        }
    }
}
