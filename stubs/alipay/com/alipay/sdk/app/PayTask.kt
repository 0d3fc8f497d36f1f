// Stand-in for Alipay's PayTask (com.alipay.sdk:alipaysdk-android), which pays through Alipay's servers on the
// internet and cannot run here. Only the members the app calls. It never pays: every payment answers "4000".
package com.alipay.sdk.app

import android.app.Activity

/**
 * Ignores the activity, orderInfo and showLoading and returns at once; the real payV2 opens Alipay
 * and blocks until payment ends.
 */
class PayTask(@Suppress("unused") private val activity: Activity) {
    /** Answers as Alipay does when a payment fails: resultStatus 4000, nothing paid. */
    fun payV2(orderInfo: String, showLoading: Boolean): Map<String, String> = mapOf(
        "resultStatus" to "4000",
        "result" to "",
        "memo" to "支付宝不可用（替身）：订单未支付",
    )
}
