/*
 * Holds the three fields of an Alipay pay result and classifies its status string. Only "9000"
 * counts as success, while cancel ("6001") and pending ("8000") each have their own check. toJson
 * writes all three fields back out under their original keys.
 */
package com.obmetia.pickupcode.android.data.alipay

import org.json.JSONObject

/**
 * 支付宝支付结果数据类
 */
data class AlipayPaymentResult(
    val resultStatus: String,
    val result: String,
    val memo: String
) {
    
    /**
     * 是否支付成功
     */
    fun isSuccess(): Boolean {
        // Every status except "9000" returns false, so a pending "8000" payment is reported as not
        // successful; callers that care must also ask isPending.
        android.util.Log.d("AlipayPaymentResult", "支付结果判断 - resultStatus: $resultStatus")
        
        // 支付宝支付成功的状态码是 "9000"
        return when (resultStatus) {
            "9000" -> {
                android.util.Log.d("AlipayPaymentResult", "✅ 支付成功")
                true
            }
            "4000" -> {
                android.util.Log.d("AlipayPaymentResult", "❌ 支付失败")
                false
            }
            "6001" -> {
                android.util.Log.d("AlipayPaymentResult", "❌ 用户取消")
                false
            }
            "6002" -> {
                android.util.Log.d("AlipayPaymentResult", "❌ 网络错误")
                false
            }
            "8000" -> {
                android.util.Log.d("AlipayPaymentResult", "⏳ 支付处理中")
                false
            }
            else -> {
                // Any status code not listed above, such as "5000", ends up here and is treated as
                // a failure.
                android.util.Log.d("AlipayPaymentResult", "❓ 未知状态码: $resultStatus")
                false
            }
        }
    }
    
    /**
     * 是否用户取消
     */
    fun isCancelled(): Boolean {
        return resultStatus == "6001"
    }
    
    /**
     * 是否支付处理中
     */
    fun isPending(): Boolean {
        return resultStatus == "8000"
    }
    
    /**
     * 转换为JSON字符串
     */
    fun toJson(): String {
        // The output is one compact object, for example
        // {"resultStatus":"9000","result":"...","memo":""}.
        val json = JSONObject()
        json.put("resultStatus", resultStatus)
        json.put("result", result)
        json.put("memo", memo)
        return json.toString()
    }
}
