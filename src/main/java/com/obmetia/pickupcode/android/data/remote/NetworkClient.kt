/*
 * Builds the Retrofit ApiService once, lazily on first access, from NetworkConfig's base URL,
 * timeouts and logging flag, with a custom Gson adapter for both boolean types.
 */
package com.obmetia.pickupcode.android.data.remote

import com.google.gson.GsonBuilder
import com.obmetia.pickupcode.android.data.network.NetworkConfig
import com.obmetia.pickupcode.android.data.remote.adapter.BooleanTypeAdapter
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Retrofit 客户端：基础地址、超时和日志均取自 NetworkConfig
 */
object NetworkClient {

    /**
     * Renames the property getter so it does not clash with the explicit getApiService() below.
     */
    @get:JvmName("apiService")
    val apiService: ApiService by lazy {
        val httpClient = OkHttpClient.Builder()
            .connectTimeout(NetworkConfig.getConnectTimeout().toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(NetworkConfig.getReadTimeout().toLong(), TimeUnit.MILLISECONDS)
            .apply {
                if (NetworkConfig.isLoggingEnabled()) {
                    addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY))
                }
            }
            .build()
        val gson = GsonBuilder()
            .registerTypeAdapter(Boolean::class.java, BooleanTypeAdapter())
            .registerTypeAdapter(Boolean::class.javaObjectType, BooleanTypeAdapter())
            .create()
        Retrofit.Builder()
            .baseUrl(NetworkConfig.getBaseUrl() + "/")
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(ApiService::class.java)
    }

    fun getApiService(): ApiService = apiService
}
