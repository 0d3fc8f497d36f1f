/*
 * Calls a backend over HTTP to create Alipay orders, verify Alipay payment results and query order
 * status, each call running on the IO dispatcher. Each public suspend method builds a JSON body
 * (none for the status query) and sends it through makeHttpRequest, using URLs and timeouts from
 * NetworkConfig. It then passes the raw response text to the matching parser. A non-200 status
 * throws NetworkException before any parsing. Each parser reads the "success" flag: true builds a
 * response object, and false throws ApiException carrying the server's message and errorCode, or
 * fixed fallbacks.
 */
package com.obmetia.pickupcode.android.data.network

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 支付宝支付API服务
 * 处理与后端的支付宝相关API调用
 */
class AlipayApiService {
    
    companion object {
        private const val TAG = "AlipayApiService"
    }
    
    /**
     * 创建支付宝订单
     */
    suspend fun createAlipayOrder(
        userId: String,
        productType: String,
        price: Double,
        deviceId: String,
        appVersion: String
    ): AlipayOrderResponse = withContext(Dispatchers.IO) {
        println("🌐 AlipayApiService.createAlipayOrder 开始")
        val requestBody = org.json.JSONObject().apply {
            put("userId", userId)
            put("productType", productType)
            put("price", price)
            put("deviceId", deviceId)
            put("appVersion", appVersion)
        }
        
        val url = NetworkConfig.Alipay.getCreateOrderUrl()
        println("🌐 请求URL: $url")
        println("🌐 请求体: $requestBody")
        
        // makeHttpRequest returns only bodies from HTTP 200 responses, so parsing here never sees
        // an error page.
        val response = makeHttpRequest(url, "POST", requestBody.toString())
        println("🌐 服务器响应: $response")
        
        // As the last expression of the withContext block, this parsed value becomes the result of
        // the suspend call.
        parseAlipayOrderResponse(response)
    }
    
    /**
     * 验证支付宝支付结果
     */
    suspend fun verifyAlipayPayment(
        orderId: String,
        alipayResult: String,
        userId: String,
        productType: String
    ): AlipayVerifyResponse = withContext(Dispatchers.IO) {
        val requestBody = org.json.JSONObject().apply {
            put("orderId", orderId)
            put("alipayResult", alipayResult)
            put("userId", userId)
            put("productType", productType)
        }
        val response = makeHttpRequest(
            NetworkConfig.Alipay.getVerifyPaymentUrl(),
            "POST",
            requestBody.toString()
        )
        parseAlipayVerifyResponse(response)
    }
    
    /**
     * 查询订单状态
     */
    suspend fun getOrderStatus(orderId: String): AlipayOrderStatusResponse = withContext(Dispatchers.IO) {
        // No body is passed, and makeHttpRequest would ignore one for GET anyway, so orderId
        // travels only in the URL.
        val response = makeHttpRequest(
            NetworkConfig.Alipay.getOrderStatusUrl(orderId),
            "GET"
        )
        parseAlipayOrderStatusResponse(response)
    }
    
    /**
     * 发送HTTP请求
     */
    private fun makeHttpRequest(url: String, method: String, body: String? = null): String {
        println("🌐 makeHttpRequest 开始")
        println("🌐 URL: $url")
        println("🌐 Method: $method")
        println("🌐 Body: $body")
        
        // Opening the connection does not connect yet. The method, headers and timeouts below must
        // be set before outputStream or responseCode is touched, because either one starts the
        // request.
        val connection = URL(url).openConnection() as HttpURLConnection
        
        try {
            connection.requestMethod = method
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Accept", "application/json")
            connection.connectTimeout = NetworkConfig.getConnectTimeout()
            connection.readTimeout = NetworkConfig.getReadTimeout()
            
            println("🌐 连接超时: ${NetworkConfig.getConnectTimeout()}ms")
            println("🌐 读取超时: ${NetworkConfig.getReadTimeout()}ms")
            
            // A body is written only for POST or PUT; one passed with any other method is silently
            // dropped. doOutput must be true before outputStream is requested.
            if (body != null && (method == "POST" || method == "PUT")) {
                connection.doOutput = true
                OutputStreamWriter(connection.outputStream).use { writer ->
                    writer.write(body)
                    writer.flush()
                }
                println("🌐 请求体已发送")
            }
            
            val responseCode = connection.responseCode
            println("🌐 响应码: $responseCode")
            
            // Only exactly 200 counts as success. A 201 or 204, for example, is read from
            // errorStream and then rejected below.
            val inputStream = if (responseCode == 200) {
                connection.inputStream
            } else {
                connection.errorStream
            }
            
            val response = BufferedReader(InputStreamReader(inputStream)).use { reader ->
                reader.readText()
            }
            
            println("🌐 响应内容: $response")
            
            // The server's error text goes into the message, for example "HTTP 500: {...}", so
            // callers can surface it.
            if (responseCode != 200) {
                throw NetworkException("HTTP $responseCode: $response")
            }
            
            return response
            
        } catch (e: Exception) {
            println("❌ HTTP请求异常: ${e.message}")
            // Rethrows the same exception after logging, so callers still see NetworkException,
            // IOException or a timeout unchanged.
            throw e
        } finally {
            // This runs on both the return path and the throw path, after the response has been
            // fully read into a String.
            connection.disconnect()
            println("🌐 连接已关闭")
        }
    }
    
    /**
     * 解析支付宝订单响应
     */
    private fun parseAlipayOrderResponse(response: String): AlipayOrderResponse {
        val json = org.json.JSONObject(response)
        
        // The JSONObject constructor throws JSONException on text that is not a JSON object.
        // getBoolean throws if "success" is missing or not a boolean, so the JSON error reaches
        // the caller instead of an ApiException.
        return if (json.getBoolean("success")) {
            AlipayOrderResponse(
                success = true,
                orderInfo = json.getString("orderInfo"),
                orderId = json.getString("orderId"),
                message = json.optString("message", "")
            )
        } else {
            // When the server omits message or errorCode, the fixed Chinese message and the
            // CREATE_ORDER_FAILED code are used instead.
            throw ApiException(
                json.optString("message", "订单创建失败"),
                json.optString("errorCode", "CREATE_ORDER_FAILED")
            )
        }
    }
    
    /**
     * 解析支付验证响应
     */
    private fun parseAlipayVerifyResponse(response: String): AlipayVerifyResponse {
        val json = org.json.JSONObject(response)
        
        return if (json.getBoolean("success")) {
            // isNull is true both when "expiryDate" is absent and when it is JSON null, so either
            // case yields a null expiryDate. subscriptionType, in contrast, is required.
            AlipayVerifyResponse(
                success = true,
                subscriptionType = json.getString("subscriptionType"),
                expiryDate = if (json.isNull("expiryDate")) null else json.optString("expiryDate"),
                message = json.optString("message", "")
            )
        } else {
            throw ApiException(
                json.optString("message", "支付验证失败"),
                json.optString("errorCode", "VERIFY_PAYMENT_FAILED")
            )
        }
    }
    
    /**
     * 解析订单状态响应
     */
    private fun parseAlipayOrderStatusResponse(response: String): AlipayOrderStatusResponse {
        val json = org.json.JSONObject(response)
        
        return if (json.getBoolean("success")) {
            // On success, the order fields sit under a nested "data" object. Every field except
            // paidAt is required, and paidAt becomes an empty string when absent.
            val data = json.getJSONObject("data")
            AlipayOrderStatusResponse(
                success = true,
                orderId = data.getString("orderId"),
                status = data.getString("status"),
                productType = data.getString("productType"),
                price = data.getDouble("price"),
                createdAt = data.getString("createdAt"),
                paidAt = data.optString("paidAt")
            )
        } else {
            throw ApiException(
                json.optString("message", "订单状态查询失败"),
                json.optString("errorCode", "ORDER_STATUS_FAILED")
            )
        }
    }
}
