/*
 * Receives the callback the WeChat SDK delivers to this activity, passes the intent to an IWXAPI
 * and turns a login response into a call on WeChatHelper. Control runs from onCreate or
 * onNewIntent through handleIntent, which calls back onReq or onResp on this instance, and each of
 * those ends by finishing the activity. Only responses of the login type are inspected; their
 * error code picks which WeChatHelper method receives the result.
 */
package com.obmetia.pickupcode.android.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.obmetia.pickupcode.android.util.WeChatHelper
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXEntryActivity : Activity(), IWXAPIEventHandler {
    
    /**
     * Null until onCreate creates it, so onNewIntent reaches it through a safe call.
     */
    private var api: IWXAPI? = null
    
    companion object {
        /**
         * Passed to createWXAPI in onCreate as the app id the SDK client is built with.
         */
        private const val WECHAT_APP_ID = "YOUR_WECHAT_APP_ID"

        // 微信登录(SendAuth)回调的类型
        private const val RETURN_MSG_TYPE_LOGIN = 1
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 初始化微信API
        api = WXAPIFactory.createWXAPI(this, WECHAT_APP_ID, false)
        
        // 检查WeChat Intent是否有效
        try {
            // A false result, a null api or a failure logs and closes the activity; onReq and onResp
            // run only when handleIntent dispatches the intent.
            if (api?.handleIntent(intent, this) != true) {
                Log.e("WXEntryActivity", "处理微信回调失败")
                finish()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            finish()
        }
    }
    
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the newest callback, and handleIntent then dispatches
        // it to onReq or onResp here.
        setIntent(intent)
        api?.handleIntent(intent, this)
    }
    
    // 处理微信的请求
    override fun onReq(req: BaseReq) {
        // 微信请求，不需要处理
        Log.d("WXEntryActivity", "onReq: ${req.type}")
        // Requests are only logged before the activity closes.
        finish()
    }
    
    // 处理微信返回的结果
    override fun onResp(resp: BaseResp) {
        Log.d("WXEntryActivity", "onResp: ${resp.type}")
        
        // A response of any other type skips this branch and only reaches finish below.
        if (resp.type == RETURN_MSG_TYPE_LOGIN) {
            // The cast assumes that a login-type response is a SendAuth.Resp.
            val sendAuthResp = resp as SendAuth.Resp
            when (sendAuthResp.errCode) {
                BaseResp.ErrCode.ERR_OK -> {
                    // 授权成功，获取code
                    val code = sendAuthResp.code
                    Log.d("WXEntryActivity", "微信登录成功")
                    
                    handleWeChatLoginSuccess(code)
                }
                BaseResp.ErrCode.ERR_USER_CANCEL -> {
                    // 用户取消授权
                    Log.d("WXEntryActivity", "用户取消微信登录")
                    handleWeChatLoginCancel()
                }
                BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                    // 用户拒绝授权
                    Log.d("WXEntryActivity", "用户拒绝微信登录")
                    handleWeChatLoginDeny()
                }
                else -> {
                    // 其他错误
                    Log.e("WXEntryActivity", "微信登录失败，错误码: ${sendAuthResp.errCode}")
                    handleWeChatLoginError(sendAuthResp.errCode, sendAuthResp.errStr)
                }
            }
        }
        
        // Runs for every response, after any WeChatHelper call above has returned.
        finish()
    }
    
    private fun handleWeChatLoginSuccess(code: String) {
        // 将授权码传递给WeChatHelper处理
        Log.i("WXEntryActivity", "微信登录成功，已获取授权码")
        WeChatHelper.handleWeChatLoginSuccess(code)
    }
    
    private fun handleWeChatLoginCancel() {
        // 通知WeChatHelper用户取消了登录
        Log.i("WXEntryActivity", "用户取消了微信登录")
        WeChatHelper.handleWeChatLoginCancel()
    }
    
    private fun handleWeChatLoginDeny() {
        // 通知WeChatHelper用户拒绝了登录
        Log.i("WXEntryActivity", "用户拒绝了微信登录")
        // A denial goes to WeChatHelper's error handler with ERR_AUTH_DENIED and a fixed message,
        // since the helper has no separate deny callback here.
        WeChatHelper.handleWeChatLoginError(BaseResp.ErrCode.ERR_AUTH_DENIED, "用户拒绝授权")
    }
    
    private fun handleWeChatLoginError(errorCode: Int, errorMessage: String?) {
        // 通知WeChatHelper发生了错误
        Log.e("WXEntryActivity", "微信登录发生错误: $errorCode, $errorMessage")
        WeChatHelper.handleWeChatLoginError(errorCode, errorMessage)
    }
}
