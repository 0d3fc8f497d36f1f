package com.obmetia.pickupcode.android.domain.model

/**
 * WeChat user information model
 */
data class WeChatUser(
    val openid: String,
    val nickname: String,
    val sex: Int, // 1 for male, 2 for female, anything else is unknown
    val province: String,
    val city: String,
    val country: String,
    val headimgurl: String,
    val unionid: String? = null
) {
    /**
     * Get user's gender description
     */
    fun getSexDescription(): String {
        return when (sex) {
            1 -> "男"
            2 -> "女"
            else -> "未知"
        }
    }

    /**
     * Get user's location string
     */
    fun getLocation(): String {
        return when {
            // All three parts must be non-empty here; a missing country with province and city set
            // falls to the next branch.
            country.isNotEmpty() && province.isNotEmpty() && city.isNotEmpty() -> {
                "$country $province $city"
            }
            province.isNotEmpty() && city.isNotEmpty() -> {
                "$province $city"
            }
            // A country with only one of province or city set yields the country alone, so partial
            // regions are dropped.
            country.isNotEmpty() -> {
                country
            }
            else -> "未知"
        }
    }
}
