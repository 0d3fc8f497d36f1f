package com.obmetia.pickupcode.android.domain.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 用户实体类 - 领域层模型
 */
@Entity(tableName = "users", indices = [Index(value = ["user_id"], unique = true)])
data class User(
    @PrimaryKey(autoGenerate = true) val dbId: Long = 0, // 数据库自增ID
    @ColumnInfo(name = "user_id") val id: String, // 用户唯一标识（业务ID）
    val serverDatabaseId: Long? = null, // 服务器数据库ID
    val wechatOpenid: String, // 微信openid
    val wechatUnionid: String? = null, // 微信unionid
    val nickname: String, // 昵称
    val headimgurl: String, // 头像URL
    val sex: Int, // 性别：1=男，2=女，0=未知
    val province: String, // 省份
    val city: String, // 城市
    val country: String, // 国家
    val isSubscribed: Boolean = false, // 是否关注公众号
    val lastLoginTime: Long, // 最后登录时间
    val createdTime: Long, // 创建时间
    val updatedTime: Long, // 更新时间
    @ColumnInfo(name = "sms_count_used") val smsCountUsed: Int = 0 // 已使用的短信条数
) {
    companion object {
        /**
         * 从微信用户信息创建User实体
         */
        fun fromWeChatUser(
            id: String,
            weChatUser: WeChatUser,
            isSubscribed: Boolean = false,
            serverDatabaseId: Long? = null
        ): User {
            // One clock reading is shared, so lastLoginTime, createdTime and updatedTime start out
            // equal.
            val currentTime = System.currentTimeMillis()
            // dbId stays 0 so Room assigns it on insert, and smsCountUsed starts at 0.
            return User(
                id = id,
                serverDatabaseId = serverDatabaseId,
                wechatOpenid = weChatUser.openid,
                wechatUnionid = weChatUser.unionid,
                nickname = weChatUser.nickname,
                headimgurl = weChatUser.headimgurl,
                sex = weChatUser.sex,
                province = weChatUser.province,
                city = weChatUser.city,
                country = weChatUser.country,
                isSubscribed = isSubscribed,
                lastLoginTime = currentTime,
                createdTime = currentTime,
                updatedTime = currentTime
            )
        }
    }

    /**
     * 检查用户是否已绑定微信
     */
    fun isWeChatBound(): Boolean {
        // Both a blank openid and the literal placeholder "default_openid" count as not bound.
        return wechatOpenid.isNotBlank() && wechatOpenid != "default_openid"
    }

    /**
     * 获取性别描述
     */
    fun getSexDescription(): String {
        return when (sex) {
            1 -> "男"
            2 -> "女"
            else -> "未知"
        }
    }

    /**
     * 获取地区描述
     */
    fun getLocation(): String {
        return when {
            // The first case whose fields are all non-empty wins. An empty country with a province
            // and city gives "province city". A province without a city falls through to the
            // country check, and an empty country then gives "未知".
            country.isNotEmpty() && province.isNotEmpty() && city.isNotEmpty() -> "$country $province $city"
            province.isNotEmpty() && city.isNotEmpty() -> "$province $city"
            country.isNotEmpty() -> country
            else -> "未知"
        }
    }
}
