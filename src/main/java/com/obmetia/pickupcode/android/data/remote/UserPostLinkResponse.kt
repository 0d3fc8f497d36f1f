package com.obmetia.pickupcode.android.data.remote

// 提交貼文鏈接響應
data class UserPostLinkResponse(
    val id: Long,
    val grantedPro: Boolean,
    val expirationDate: String?
)
