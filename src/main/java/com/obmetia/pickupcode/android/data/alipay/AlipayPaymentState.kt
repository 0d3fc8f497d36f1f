package com.obmetia.pickupcode.android.data.alipay

/**
 * 支付宝支付状态
 */
enum class AlipayPaymentState {
    /**
     * This is the initial value and also the value resetPaymentState restores. No state exists for
     * pending.
     */
    IDLE,       // 空闲状态
    LOADING,    // 支付进行中
    SUCCESS,    // 支付成功
    FAILED,     // 支付失败
    CANCELLED   // 用户取消
}
