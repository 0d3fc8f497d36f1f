/*
 * Declares the Retrofit endpoints the app calls. Each is a suspend function, so it must run inside
 * a coroutine. Each returns a Response, so callers can check the HTTP status before reading the
 * body. Most bodies arrive wrapped in ApiResponse, whose success flag and nullable data both need
 * checking; the health call and the two SMS-count calls return their own types instead.
 */
package com.obmetia.pickupcode.android.data.remote

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Paths are relative and resolve against the base URL of whichever Retrofit instance creates this
 * interface.
 */
interface ApiService {
    @POST("sms/parse")
    suspend fun parseSMS(@Body request: SMSParseRequest): Response<ApiResponse<SMSParseResponse>>
    
    @GET("health")
    suspend fun healthCheck(): Response<HealthResponse>
    
    // WeChat Login APIs
    @POST("wechat-login")
    suspend fun wechatLogin(@Body request: WeChatLoginRequest): Response<ApiResponse<WeChatLoginResponse>>
    
    /**
     * Retrofit URL-encodes the openid before placing it in the path.
     */
    @GET("user-by-wechat/{openid}")
    suspend fun getUserByWechat(@Path("openid") openid: String): Response<ApiResponse<WeChatUserResponse>>
    
    @GET("user-subscription/{userId}")
    suspend fun getUserSubscription(@Path("userId") userId: String): Response<ApiResponse<UserSubscriptionResponse>>
    
    // WeChat Pay APIs
    @POST("wechat-pay/create-order")
    suspend fun createWeChatPayOrder(@Body request: WeChatPayOrderRequest): Response<ApiResponse<WeChatPayOrderResponse>>
    
    /**
     * Fetches the state of a payment order by its order number, as created through
     * createWeChatPayOrder.
     */
    @GET("wechat-pay/order-status/{orderNo}")
    suspend fun getWeChatPayOrderStatus(@Path("orderNo") orderNo: String): Response<ApiResponse<WeChatPayOrderStatusResponse>>
    
    // App Version Check API
    @POST("app/version-check")
    suspend fun checkAppVersion(@Body request: AppVersionCheckRequest): Response<ApiResponse<AppVersionCheckResponse>>
    
    // User Login API
    @POST("user-login")
    suspend fun userLogin(@Body request: UserLoginRequest): Response<ApiResponse<UserLoginResponse>>
    
    // WeChat Code Login API
    @POST("wechat-code-login")
    suspend fun wechatCodeLogin(@Body request: WeChatCodeLoginRequest): Response<ApiResponse<WeChatLoginResponse>>

    // Pricing API
    @GET("api/pricing/config")
    suspend fun getPricingConfig(): Response<ApiResponse<PricingConfigResponse>>

    // User Post Link API
    @POST("user-post-link")
    suspend fun submitUserPostLink(@Body request: UserPostLinkRequest): Response<ApiResponse<UserPostLinkResponse>>

    // User SMS Count APIs
    @GET("user-sms-count/{userId}")
    suspend fun getUserSmsCount(@Path("userId") userId: String): Response<UserSmsCountQueryResponse>

    /**
     * Unlike most calls here, the body is not an ApiResponse, so success must be read from
     * UserSmsCountConsumeResponse itself.
     */
    @POST("user-sms-count/consume")
    suspend fun consumeUserSmsCount(@Body request: UserSmsCountConsumeRequest): Response<UserSmsCountConsumeResponse>
}
