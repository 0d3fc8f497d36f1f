/*
 * Runs the Alipay SDK pay call off the main thread and publishes its outcome through two
 * StateFlows. The state moves IDLE → LOADING → SUCCESS, CANCELLED or FAILED, and the latest parsed
 * result is kept alongside it. startPayment returns the same result it publishes, and any
 * exception becomes a "4000" result. startPayment never returns to IDLE on its own;
 * resetPaymentState does that.
 */
package com.obmetia.pickupcode.android.data.alipay

import android.app.Activity
import android.content.Context
import android.util.Log
import com.alipay.sdk.app.PayTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 支付宝支付仓库类
 */
class AlipayRepository(
    private val context: Context
) {
    
    companion object {
        private const val TAG = "AlipayRepository"
    }
    
    // 支付状态
    private val _paymentState = MutableStateFlow(AlipayPaymentState.IDLE)
    /**
     * Read-only view for collectors; only this class changes the value.
     */
    val paymentState: StateFlow<AlipayPaymentState> = _paymentState.asStateFlow()
    
    // 支付结果
    private val _paymentResult = MutableStateFlow<AlipayPaymentResult?>(null)
    val paymentResult: StateFlow<AlipayPaymentResult?> = _paymentResult.asStateFlow()
    
    /**
     * 开始支付宝支付流程
     * @param activity 当前Activity
     * @param orderInfo 订单信息
     */
    suspend fun startPayment(
        activity: Activity,
        orderInfo: String
    ): AlipayPaymentResult {
        // payV2 blocks until the user leaves the pay screen, so it must not run on the main
        // thread; setting MutableStateFlow.value from the IO thread is allowed.
        return withContext(Dispatchers.IO) {
            try {
                _paymentState.value = AlipayPaymentState.LOADING
                Log.d(TAG, "开始支付宝支付...")
                
                val alipay = PayTask(activity)
                val result = alipay.payV2(orderInfo, true)
                
                Log.d(TAG, "支付宝支付结果: $result")
                
                val paymentResult = parsePaymentResult(result)
                // The result is set before the state, so a collector reacting to a final state can
                // read the matching result. In the mapping below only "9000" and "6001" get their
                // own states; "8000" and "6002" both become FAILED.
                _paymentResult.value = paymentResult
                
                // 更新支付状态
                _paymentState.value = when (paymentResult.resultStatus) {
                    "9000" -> AlipayPaymentState.SUCCESS
                    "6001" -> AlipayPaymentState.CANCELLED
                    else -> AlipayPaymentState.FAILED
                }
                
                paymentResult
                
            } catch (e: Exception) {
                Log.e(TAG, "支付宝支付异常", e)
                // A thrown exception is turned into a normal failed result instead of propagating;
                // if e.message is null, memo ends in "null".
                val errorResult = AlipayPaymentResult(
                    resultStatus = "4000",
                    result = "",
                    memo = "支付异常: ${e.message}"
                )
                _paymentResult.value = errorResult
                _paymentState.value = AlipayPaymentState.FAILED
                errorResult
            }
        }
    }
    
    /**
     * 解析支付宝支付结果
     */
    private fun parsePaymentResult(result: Map<String, String>): AlipayPaymentResult {
        // A missing status key becomes "4000", which leads to state FAILED and isSuccess false.
        val resultStatus = result["resultStatus"] ?: "4000"
        val resultText = result["result"] ?: ""
        val memo = result["memo"] ?: ""
        
        // 打印支付结果详情
        Log.d(TAG, "=== 支付宝支付结果详情 ===")
        Log.d(TAG, "完整结果: $result")
        Log.d(TAG, "结果状态码: $resultStatus")
        Log.d(TAG, "结果详情: $resultText")
        Log.d(TAG, "结果说明: $memo")
        Log.d(TAG, "=== 支付结果解析完成 ===")
        
        return AlipayPaymentResult(
            resultStatus = resultStatus,
            result = resultText,
            memo = memo
        )
    }
    
    /**
     * 重置支付状态
     */
    fun resetPaymentState() {
        // Clears both flows so the next payment starts from the initial state with no stale
        // result.
        _paymentState.value = AlipayPaymentState.IDLE
        _paymentResult.value = null
    }
    
    /**
     * 检查支付结果是否成功
     */
    fun isPaymentSuccess(result: AlipayPaymentResult): Boolean {
        // Same check as AlipayPaymentResult.isSuccess, but without the logging.
        return result.resultStatus == "9000"
    }
}
