/*
 * Submits a user's promotion link and turns the outcome into a PromotionSubmitResult for the
 * screen. Without a WeChat-bound user it returns a failure with a login prompt and makes no
 * request. Otherwise it sends the user id, the raw link and an optional platform tag through
 * ApiManager. A success may trigger a subscription refresh, and a failure's error text becomes the
 * message.
 */
package com.obmetia.pickupcode.android

import androidx.compose.runtime.State
import com.obmetia.pickupcode.android.data.remote.ApiManager
import com.obmetia.pickupcode.android.domain.model.User
import com.obmetia.pickupcode.android.presentation.ui.screen.PromotionSubmitResult
import com.obmetia.pickupcode.android.presentation.viewmodel.SubscriptionViewModel

class PromotionSubmitter(
    private val apiManager: ApiManager,
    private val currentUser: State<User?>,
    private val subscriptionViewModel: SubscriptionViewModel
) : suspend (String) -> PromotionSubmitResult {
    override suspend fun invoke(raw: String): PromotionSubmitResult {
        // The user is read when a link is submitted, so logging in while the screen is open takes
        // effect.
        val user = currentUser.value?.takeIf { it.isWeChatBound() }
        return if (user == null) {
            PromotionSubmitResult(false, "请先登录后再提交链接", false, null)
        } else {
            apiManager.submitUserPostLink(
                user.id,
                raw,
                // Links from Xiaohongshu are tagged with their platform
                when {
                    raw.contains("xiaohongshu") || raw.contains("xhs") -> "xhs"
                    else -> null
                }
            ).fold(
                onSuccess = { response ->
                    if (response.grantedPro) {
                        // Only a response with grantedPro asks the view model to reload the
                        // subscription from the server.
                        subscriptionViewModel.refreshSubscriptionFromServer(true)
                    }
                    PromotionSubmitResult(
                        true,
                        when {
                            response.grantedPro -> "链接提交成功，已自动为您开通 7 天 Pro"
                            // grantedPro is checked first, so a granted response uses the 7-day
                            // message even if an expiration date is also present.
                            !response.expirationDate.isNullOrBlank() -> "链接提交成功，您当前的 Pro 到期时间：${response.expirationDate}"
                            else -> "链接提交成功，我们会尽快审核"
                        },
                        response.grantedPro,
                        response.expirationDate
                    )
                },
                onFailure = { error ->
                    PromotionSubmitResult(
                        false,
                        error.message ?: "提交失败，请稍后重试",
                        false,
                        null
                    )
                }
            )
        }
    }
}
