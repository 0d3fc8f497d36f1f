/*
 * Shows the order summary for one product, passes the payment step to PaymentOrderContent, and
 * then waits for the server to change the membership. It collects the view model's UI state,
 * membership state, expiry date and pricing. A lifecycle observer asks the server again on every
 * resume. An effect compares each new membership pair with the pair captured on entry, and closes
 * the screen once a paid membership appears. Until a price is available, a loading text stands in
 * for the payment content.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import android.app.Activity
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.obmetia.pickupcode.android.domain.model.SubscriptionState
import com.obmetia.pickupcode.android.presentation.viewmodel.SubscriptionViewModel

private const val TAG = "PaymentOrderScreen"

/**
 * Alipay order screen for [productType] ("monthly", "yearly" or "lifetime"). Leaves through
 * [onBack] once the server has confirmed the membership, and asks the server again (retrying a
 * pending order) each time the app comes back to the foreground.
 */
@Composable
fun PaymentOrderScreen(
    productType: String,
    onBack: () -> Unit,
    viewModel: SubscriptionViewModel,
    activity: Activity?,
) {
    val context = LocalContext.current
    // uiState is kept as a State object instead of being unwrapped with by, and it is handed whole
    // to PaymentOrderContent. The price check below reads .value directly.
    val uiState = viewModel.uiState.collectAsState()
    val subscriptionState by viewModel.subscriptionState.collectAsState()
    val expiryDate by viewModel.subscriptionExpiryDate.collectAsState()
    // 读取价格配置的状态：价格变化时重组，getCurrentPrice 才能读到最新价格
    val pricingConfig = viewModel.pricingConfig?.collectAsState()?.value
    // price stays null while the pricing config is null, including when viewModel.pricingConfig
    // itself is null, and the null price selects the loading text further down.
    val price = pricingConfig?.let { viewModel.getCurrentPrice(productType) }
    // An unknown productType gives a null plan. The product name then falls back to the raw
    // productType, and the period row is skipped.
    val plan = subscriptionPlans.firstOrNull { it.type == productType }

    // 会员状态只在服务器确认后改变：进入后状态或到期时间变为新的会员，即支付成功
    val entryState = remember { viewModel.subscriptionState.value to viewModel.subscriptionExpiryDate.value }
    LaunchedEffect(subscriptionState, expiryDate) {
        // Both parts must hold. For example, entering as a member and having a refresh bring back
        // a later expiry date changes the pair and leaves the screen. An unchanged pair, or any
        // change that ends in FREE, stays on the screen.
        if (subscriptionState != SubscriptionState.FREE && (subscriptionState to expiryDate) != entryState) {
            Log.d(TAG, "会员已开通: $subscriptionState")
            Toast.makeText(context, "支付成功，会员已开通", Toast.LENGTH_SHORT).show()
            onBack()
        }
    }

    // 从支付宝回到应用时向服务器查询，补验未完成的订单
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on lifecycleOwner and viewModel, so the observer is registered again if either
    // changes. onDispose removes it, so the screen stops triggering refreshes once it has left
    // composition.
    DisposableEffect(lifecycleOwner, viewModel) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // A newly added observer also receives ON_RESUME when the lifecycle is already
                // resumed, so one refresh runs when the screen first appears as well.
                viewModel.refreshSubscriptionFromServer()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    Scaffold(
        topBar = { BackTopBar("确认订单", onBack) },
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(16.dp),
        ) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFFF0F0F0)),
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    OrderInfoRow("商品", "取件码 Pro ${plan?.title ?: productType}")
                    plan?.let { OrderInfoRow("周期", it.period) }
                    OrderInfoRow("支付方式", "支付宝")
                }
            }

            // 价格变动时需用户确认，确认后按新价格重新支付
            uiState.value.priceCheckMessage?.let { message ->
                PriceCheckRow(message, viewModel)
            }

            if (price != null) {
                PaymentOrderContent(activity, viewModel, productType, price, uiState)
            } else {
                Text("价格加载中", color = Color.Gray, modifier = Modifier.padding(16.dp))
            }
        }
    }
}

@Composable
private fun OrderInfoRow(label: String, value: String) {
    // SpaceBetween places the grey label at the left edge and the value at the right edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(text = label, color = Color.Gray, fontSize = 14.sp)
        Text(text = value, fontSize = 14.sp)
    }
}
