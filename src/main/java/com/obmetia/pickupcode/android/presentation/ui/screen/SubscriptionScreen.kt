/*
 * Renders the membership page from the view model's state flows and a pricing config, then hands
 * each plan's type either to onSelectProduct or to the view model's Google Play purchase. Prices
 * start from a default PricingConfig until the remembered flow emits, and every plan price is
 * recomputed from the latest config on each recomposition. Two effects run. One fires once per
 * entry to refresh prices and clear the old error. The other reacts to each new purchase result by
 * showing a toast and then clearing the result. The plan list and feature rows are fixed
 * file-level lists that drive the card and table layout.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import android.app.Activity
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.billingclient.api.BillingClient
import com.obmetia.pickupcode.android.data.local.SettingsRepository
import com.obmetia.pickupcode.android.domain.model.PricingConfig
import com.obmetia.pickupcode.android.domain.model.SubscriptionState
import com.obmetia.pickupcode.android.presentation.viewmodel.SubscriptionViewModel
import com.obmetia.pickupcode.android.util.SmsUsageManager

/**
 * Log tag used only for the Google Play purchase result line below.
 */
private const val TAG = "SubscriptionScreen"

/**
 * A plan the user can buy: its product type (the key the view model and the server use), label
 * and the price it takes from the pricing config.
 */
internal data class SubscriptionPlan(
    val type: String,
    val title: String,
    val period: String,
    val price: (PricingConfig) -> Double,
)

/**
 * List order is the display order of the plan cards. The type strings reach onSelectProduct and
 * purchaseSubscription unchanged, so renaming one changes what both receive. Each price lambda
 * reads one config field: a config whose yearlyPrice is 68.0 gives the yearly card 68.0.
 */
internal val subscriptionPlans = listOf(
    SubscriptionPlan("monthly", "月度会员", "每月", { it.monthlyPrice }),
    SubscriptionPlan("yearly", "年度会员", "每年", { it.yearlyPrice }),
    SubscriptionPlan("lifetime", "永久会员", "一次买断", { it.lifetimePrice }),
)

// 免费版与 Pro 版的功能对比
private val featureRows = listOf(
    FeatureRow("短信自动识别取件码", "每月 ${SmsUsageManager.MONTHLY_FREE_LIMIT} 条", "不限"),
    FeatureRow("查看超出额度的取件码", false, true),
    FeatureRow("新取件码通知", false, true),
    FeatureRow("每日取件提醒", false, true),
    FeatureRow("桌面小组件完整显示", false, true),
)

/**
 * Subscription screen: feature comparison, current plan with its expiry, and the monthly, yearly
 * and lifetime plans with the server's prices. Tapping a plan goes to the Alipay order screen
 * through [onSelectProduct]; each plan also offers a Google Play purchase.
 */
@Composable
fun SubscriptionScreen(
    onBack: () -> Unit,
    onSelectProduct: (String) -> Unit,
    settingsRepository: SettingsRepository,
    viewModel: SubscriptionViewModel,
    activity: Activity?,
) {
    // Captured during composition so the purchase-result effect can show its toast.
    val context = LocalContext.current
    // Each collectAsState recomposes the screen when its flow emits. The subscription state,
    // expiry date and activation method feed only the current plan card.
    val uiState by viewModel.uiState.collectAsState()
    val subscriptionState by viewModel.subscriptionState.collectAsState()
    val expiryDate by viewModel.subscriptionExpiryDate.collectAsState()
    val activationMethod by viewModel.subscriptionActivationMethod.collectAsState()
    // 视图模型的价格配置（服务器价格的本地缓存）；视图模型没有设置仓库时直接读设置
    val pricingConfig by remember(viewModel) { viewModel.pricingConfig ?: settingsRepository.pricingConfig }
        .collectAsState(PricingConfig())

    // 进入页面时拉取服务器价格；上次支付的错误不带到本页
    LaunchedEffect(Unit) {
        // Keyed on Unit, this runs once each time the screen enters composition, not on every
        // recomposition.
        viewModel.refreshPricingConfig()
        viewModel.clearError()
    }

    // Google Play 购买结果提示一次后清除
    LaunchedEffect(uiState.purchaseResult) {
        // The effect restarts for each new result value. A null result, including the null set by
        // clearPurchaseResult, leaves without a toast.
        val result = uiState.purchaseResult ?: return@LaunchedEffect
        Log.d(TAG, "Google Play 购买结果: ${result.responseCode} ${result.debugMessage}")
        // An OK code only changes the toast text. Nothing here changes the subscription state,
        // which the message leaves to server confirmation.
        val message = if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            "已打开 Google Play 支付，服务器确认后开通会员"
        } else {
            "Google Play 购买未完成: ${result.debugMessage}"
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        // Clearing sets the key back to null, which restarts this effect into the early return.
        // Without it, re-entering the screen would toast the same result again.
        viewModel.clearPurchaseResult()
    }

    // The Scaffold padding is applied before verticalScroll so content starts below the top bar.
    // The 16 dp padding after it belongs to the scrolled content and moves with the cards.
    Scaffold(
        topBar = { BackTopBar("会员订阅", onBack) },
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The row appears only while uiState carries a price-check message, above everything
            // else on the page.
            uiState.priceCheckMessage?.let { message ->
                PriceCheckRow(message, viewModel)
            }

            // Lifetime, expiry and activation details come from the collected flows. The display
            // name comes from a direct view model call made during composition.
            CurrentPlanCard(
                displayName = viewModel.getSubscriptionDisplayName(),
                subscriptionState = subscriptionState,
                expiryDate = expiryDate,
                activationMethod = activationMethod,
            )

            FeatureTable()

            // Each price is computed once per plan per composition, and the same value goes to the
            // card and to purchaseSubscription. The amount sent to Play therefore matches the one
            // shown.
            subscriptionPlans.forEach { plan ->
                val price = plan.price(pricingConfig)
                PlanCard(
                    plan = plan,
                    price = price,
                    onSelect = { onSelectProduct(plan.type) },
                    // 没有 Activity 或正在处理时不能发起 Google Play 购买
                    playEnabled = activity != null && !uiState.isLoading,
                    onPlayPurchase = {
                        activity?.let { viewModel.purchaseSubscription(it, plan.type, price) }
                    },
                )
            }

            // clearError on entry removes an earlier error. Errors raised afterwards show here,
            // under the plans, until uiState drops them.
            uiState.error?.let { error ->
                Text(text = error, color = Color.Red, fontSize = 12.sp)
            }
        }
    }
}

/** Top bar with a title and a back arrow, shared by the subscription and payment order screens. */
@Composable
internal fun BackTopBar(title: String, onBack: () -> Unit) {
    TopAppBar(
        title = { Text(title) },
        navigationIcon = {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
            }
        },
    )
}

@Composable
private fun CurrentPlanCard(
    displayName: String,
    subscriptionState: SubscriptionState,
    expiryDate: String?,
    activationMethod: String?,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFF0F0F0)),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(text = "当前方案：$displayName", fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // The lifetime state takes precedence over any expiry date, so a lifetime plan never
            // shows a date. Other states show the expiry line only when a date is known, and
            // nothing otherwise.
            when {
                subscriptionState == SubscriptionState.PRO_LIFETIME -> Text("永久有效", color = Color.Gray, fontSize = 13.sp)
                expiryDate != null -> Text("到期时间：$expiryDate", color = Color.Gray, fontSize = 13.sp)
            }
            // The two known codes map to labels. Any other code is shown as it is, so "gift"
            // displays as "开通方式：gift". A null method hides the line.
            activationMethod?.let { method ->
                val label = when (method) {
                    "purchase" -> "购买"
                    "activity" -> "活动赠送"
                    else -> method
                }
                Text("开通方式：$label", color = Color.Gray, fontSize = 13.sp)
            }
        }
    }
}

@Composable
private fun FeatureTable() {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The header uses the same row layout as the data rows, with bold text and strings in
            // both value columns.
            FeatureTableRow("功能", "免费版", "Pro", bold = true)
            featureRows.forEach { row ->
                FeatureTableRow(row.name, row.freeVersion, row.proVersion)
            }
        }
    }
}

@Composable
private fun FeatureTableRow(name: String, freeVersion: Any, proVersion: Any, bold: Boolean = false) {
    // The name column has weight 2 and each value column weight 1, so the name takes 2 of 4 parts,
    // half the row width.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = name,
            modifier = Modifier.weight(2f),
            fontSize = 14.sp,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
        )
        listOf(freeVersion, proVersion).forEach { value ->
            Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.Center) {
                // 布尔值显示勾或叉，其余显示文字
                when (value) {
                    // Matching compares by equality with Boolean constants, so only real Boolean
                    // values become icons. The monthly limit text is a String, so it falls through
                    // to else and is printed with toString.
                    true -> Icon(Icons.Default.Check, contentDescription = "支持", tint = Color(0xFF07C160), modifier = Modifier.size(18.dp))
                    false -> Icon(Icons.Default.Close, contentDescription = "不支持", tint = Color.Gray, modifier = Modifier.size(18.dp))
                    else -> Text(
                        text = value.toString(),
                        fontSize = 13.sp,
                        fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
                    )
                }
            }
        }
    }
}

@Composable
private fun PlanCard(
    plan: SubscriptionPlan,
    price: Double,
    onSelect: () -> Unit,
    playEnabled: Boolean,
    onPlayPurchase: () -> Unit,
) {
    // Both the whole card and the Alipay button call onSelect. When playEnabled is false, the Play
    // button stays visible but disabled.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onSelect),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFF7FFF7)),
    ) {
        Row(
            modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 8.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(text = plan.title, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text(text = plan.period, color = Color.Gray, fontSize = 12.sp)
            }
            // The price is rounded to two places in the default locale. 68.0 shows as ¥68.00 and
            // 29.999 as ¥30.00.
            Text(
                text = "¥${String.format("%.2f", price)}",
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                color = Color(0xFF07C160),
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // SpaceBetween places this button at the start of the row and the Play button at the
            // end.
            TextButton(onClick = onSelect) {
                Text("支付宝购买")
            }
            TextButton(onClick = onPlayPurchase, enabled = playEnabled) {
                Text("Google Play 购买")
            }
        }
        Spacer(modifier = Modifier.height(4.dp))
    }
}
