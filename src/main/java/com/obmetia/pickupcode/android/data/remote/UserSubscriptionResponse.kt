/*
 * Holds a user's subscription state as received from the remote side, with SMS allowance and login
 * details.
 */
package com.obmetia.pickupcode.android.data.remote

import com.obmetia.pickupcode.android.domain.model.WeChatUser

/**
 * Unlike the SMS count reply, remainingSmsCount and currentMonth are non-null here; wechatUserInfo
 * reuses the domain WeChatUser model.
 */
data class UserSubscriptionResponse(
    val userId: String,
    val isProMember: Boolean,
    val currentPlan: String?,
    val subscriptionStartDate: String?,
    val subscriptionEndDate: String?,
    val remainingSmsCount: Int,
    val currentMonth: String,
    val loginType: String?,
    val wechatUserInfo: WeChatUser?,
    val activationMethod: String? = null
)
