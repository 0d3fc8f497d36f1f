/*
 * Renders the order summary: a total row, a confirm button, an optional error line and a fixed
 * hint. The button starts an Alipay purchase through the view model with the given product type
 * and price. Its label and enabled state follow the same UI state that is passed down to the
 * button content. If the activity or view model is null, the button stays disabled and the click
 * does nothing.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import android.app.Activity

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obmetia.pickupcode.android.presentation.viewmodel.SubscriptionUiState
import com.obmetia.pickupcode.android.presentation.viewmodel.SubscriptionViewModel

/**
 * 订单内容组件
 */
@Composable
internal fun PaymentOrderContent(
    activity: Activity?,
    viewModel: SubscriptionViewModel?,
    productType: String,
    productPrice: Double,
    uiState: State<SubscriptionUiState>
) {
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = "总计", color = Color.Gray, fontSize = 16.sp)
            // Formats with two decimals in the default locale, so 12.5 shows as ¥12.50.
            Text(
                text = "¥${String.format("%.2f", productPrice)}",
                color = Color.Black,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
        }
        
        Spacer(modifier = Modifier.height(12.dp))
        
        // The button is clickable only when nothing is loading and both the activity and the view
        // model exist; if either is missing, the button is disabled.
        val isButtonEnabled = !uiState.value.isLoading && activity != null && viewModel != null
        // The click lambda is cached and rebuilt only when one of these four inputs changes;
        // uiState is not a key because the lambda never reads it.
        val onConfirmClick = remember(activity, viewModel, productType, productPrice) {
            {
                // Checked again because the captured parameters are nullable, which also
                // smart-casts them for the calls below.
                if (activity != null && viewModel != null) {
                    println("🔄 用户点击确认支付按钮")
                    println("💰 产品类型: $productType, 价格: $productPrice")
                    // 重置之前的支付状态
                    viewModel.resetAlipayPaymentState()
                    viewModel.purchaseWithAlipay(activity, productType, productPrice)
                }
            }
        }
        Button(
            onClick = onConfirmClick,
            modifier = Modifier.fillMaxWidth().height(50.dp),
            enabled = isButtonEnabled,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color.Black)
        ) {
            // Passing the same State lets the label show the spinner while a purchase is loading.
            PaymentOrderButtonContent(uiState)
        }
        
        // The error message and its spacer appear only while the state carries a non-null error.
        if (uiState.value.error != null) {
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = uiState.value.error!!,
                color = Color.Red,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
            )
        }
        
        Spacer(modifier = Modifier.height(8.dp))
        
        // This hint is shown in every state, below the button or the error line.
        Text(
            text = "支付完成后，请手动返回应用查看订阅状态",
            color = Color.Gray,
            fontSize = 11.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth()
        )
    }
}
