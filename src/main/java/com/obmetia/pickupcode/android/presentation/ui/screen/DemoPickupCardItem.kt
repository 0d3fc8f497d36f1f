/*
 * Shows one demo pickup card in a lazy list, plus a hint line below it. The card's completed flag
 * and time come from caller-held state, not from the passed model. Tapping pickup on an unfinished
 * card does several things: it updates a shared tap counter with a five-minute window, shows a
 * custom toast and starts a coroutine to hide it, marks the card completed, and launches
 * updateClickCounts. The view tap message and the hint text both change once the card is
 * completed.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obmetia.pickupcode.android.domain.model.PickupCode

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 单页卡片内容
 */
@Composable
fun LazyItemScope.DemoPickupCardItem(
    demoPickupCode: PickupCode,
    scope: CoroutineScope,
    showDemoToast: (String) -> Unit,
    isDemoCardCompleted: MutableState<Boolean>,
    demoCompletedTimestamp: MutableState<Long>,
    lastGlobalClickTime: MutableState<Long>,
    globalClickCount: MutableState<Int>,
    toastMessage: MutableState<String>,
    showCustomToast: MutableState<Boolean>
) {
    // Overriding these two fields with the state values makes the card redraw as completed after a
    // tap, even though the passed model is never changed.
    val demoPickupCodeForDisplay = demoPickupCode.copy(
        isCompleted = isDemoCardCompleted.value,
        dateCompleted = demoCompletedTimestamp.value
    )

    // The column contains the card with the hint text below it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        PickupCodeCard(
            pickupCode = demoPickupCodeForDisplay,
            onPickupClick = {
                if (!isDemoCardCompleted.value) {
                    // This single timestamp is reused for the tap record, the completion time and
                    // the updateClickCounts call, so all three agree.
                    val currentTime = System.currentTimeMillis()
                    val timeSinceLastClick = currentTime - lastGlobalClickTime.value
                    // 300000 ms is five minutes. For example, taps at 0 and 200000 give a count of
                    // 2, and a next tap at 600000 resets the count to 1.
                    val newCount = if (timeSinceLastClick > 300000) {
                        1
                    } else {
                        globalClickCount.value + 1
                    }

                    globalClickCount.value = newCount
                    lastGlobalClickTime.value = currentTime
                    // The first tap in a window shows the plain text, and later taps add the
                    // count, e.g. "已取件+3".
                    toastMessage.value = if (newCount == 1) {
                        "已取件"
                    } else {
                        "已取件+$newCount"
                    }
                    showCustomToast.value = true

                    // Hiding runs in its own coroutine, so the click handler returns without
                    // waiting for the delay.
                    scope.launch {
                        hideCustomToastAfterDelay(showCustomToast)
                    }

                    // Once the flag is true, the guard above ignores any further pickup taps on
                    // this card.
                    demoCompletedTimestamp.value = currentTime
                    isDemoCardCompleted.value = true
                    scope.launch {
                        updateClickCounts(currentTime, lastGlobalClickTime, globalClickCount)
                    }
                }
            },
            onViewClick = {
                if (!isDemoCardCompleted.value) {
                    // Before completion, tapping view explains the demo. After completion, it
                    // points to where real records appear.
                    showDemoToast("这是示范卡片，等待真实短信解析数据")
                } else {
                    showDemoToast("示范体验：真实短信完成取件后，可在\"已取\"中回看记录")
                }
            },
            modifier = Modifier.padding(top = 6.dp)
        )

        // The hint text follows the same completed flag as the card.
        Text(
            text = if (!isDemoCardCompleted.value) {
                "权限打开，收到短信时，这里会展示解析后的取件码。"
            } else {
                "示范体验：点击蓝色按钮后，卡片会移动到\"已取\"页面。"
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 4.dp, top = 12.dp, end = 4.dp),
            color = Color.Gray,
            fontSize = 14.sp,
            textAlign = TextAlign.Center
        )
    }
}
