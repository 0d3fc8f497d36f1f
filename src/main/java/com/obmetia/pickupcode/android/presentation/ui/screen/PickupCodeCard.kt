/*
 * Draws the pickup code cards and works out the arrival wording shown on them. The plain
 * PickupCodeCard renders one code from its fields, a lock flag and callbacks. The
 * AnimatedVisibilityScope overload passes all list state to PickupCardAnimatedContent and draws
 * what that returns. SelectablePickupCodeCard wraps the plain card with an optional checkbox for
 * the picked-up list. arrivalDisplayInfo turns the calendar days since arrival into the card's
 * bottom line and its late colour.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obmetia.pickupcode.android.data.repository.PickupCodeRepositoryImpl
import com.obmetia.pickupcode.android.domain.model.PickupCode
import kotlinx.coroutines.CoroutineScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private val PickupBlue = Color(0xFF1E6FFF)

/**
 * One pickup code card. A pending card offers "取件" ([onPickupClick]); a tap on the card opens it
 * ([onViewClick]). A locked card hides the code and offers the upgrade instead.
 */
@Composable
fun PickupCodeCard(
    pickupCode: PickupCode,
    onPickupClick: () -> Unit,
    onViewClick: () -> Unit,
    modifier: Modifier = Modifier,
    requiresProLock: Boolean = false,
    onNavigateToSubscription: () -> Unit = {},
) {
    val arrival = arrivalDisplayInfo(pickupCode)
    // The whole card is clickable with onViewClick, locked cards included. The button at the end
    // handles its own taps.
    Card(
        modifier = modifier.fillMaxWidth().clickable(onClick = onViewClick),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.size(40.dp).clip(RoundedCornerShape(8.dp))) {
                PickupCodeIcon(pickupCode)()
            }
            Spacer(modifier = Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                // A blank or missing signature falls back to the courier, which is the same rule
                // signatureOf applies for filtering.
                Text(
                    text = pickupCode.signature?.takeIf { it.isNotBlank() } ?: pickupCode.courier,
                    fontSize = 13.sp,
                    color = Color.Gray,
                )
                // A locked card shows six dots instead of the code. Completed codes are drawn grey
                // whether or not they are locked.
                Text(
                    text = if (requiresProLock) "••••••" else pickupCode.code,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    color = if (pickupCode.isCompleted) Color.Gray else Color.Black,
                )
                // The location is left out both when it is blank and when the card is locked.
                if (pickupCode.location.isNotBlank() && !requiresProLock) {
                    Text(text = pickupCode.location, fontSize = 13.sp, color = Color.DarkGray, maxLines = 1)
                }
                // Completed cards show the completion time, which getCompletedTime takes from
                // dateAdded when no completion was recorded. formatCardTime gives an empty string
                // for null.
                Text(
                    text = if (pickupCode.isCompleted) {
                        "已取件 " + formatCardTime(getCompletedTime(pickupCode))
                    } else {
                        // listOfNotNull drops the suffix under three days. For example, day 1
                        // gives "昨天到站", and day 4 gives the MM-dd arrival followed by " · 已放 4
                        // 天，尽快取件".
                        listOfNotNull(arrival.prefixText, arrival.suffixText).joinToString(" · ")
                    },
                    fontSize = 12.sp,
                    color = if (arrival.showLateReminder && !pickupCode.isCompleted) Color(0xFFE65100) else Color.Gray,
                )
            }
            when {
                // The lock check comes first in this when, so a locked card shows the unlock
                // button even if it is pending or completed.
                requiresProLock -> Button(
                    onClick = onNavigateToSubscription,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFFB300), contentColor = Color.Black),
                ) {
                    Icon(Icons.Filled.Lock, contentDescription = null, modifier = Modifier.size(16.dp))
                    Text("解锁")
                }
                // Only unlocked pending cards get the pickup button. Completed ones fall through
                // to the grey "已取" tag.
                !pickupCode.isCompleted -> Button(
                    onClick = onPickupClick,
                    colors = ButtonDefaults.buttonColors(containerColor = PickupBlue, contentColor = Color.White),
                ) {
                    Text("取件")
                }
                else -> Text(
                    text = "已取",
                    color = Color.Gray,
                    modifier = Modifier
                        .background(Color(0xFFEFEFEF), RoundedCornerShape(8.dp))
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                )
            }
        }
    }
}

/**
 * 列表中的取件卡片：取件、查看与解锁都经由 [PickupCardAnimatedContent]
 */
@Composable
fun AnimatedVisibilityScope.PickupCodeCard(
    pickupCode: PickupCode,
    isProMember: Boolean,
    onNavigateToSubscription: () -> Unit,
    coroutineScope: CoroutineScope,
    repository: PickupCodeRepositoryImpl,
    context: Context,
    onDataUpdate: (List<PickupCode>) -> Unit,
    lastGlobalClickTimeState: MutableState<Long>,
    globalClickCountState: MutableState<Int>,
    toastMessageState: MutableState<String>,
    showCustomToastState: MutableState<Boolean>,
    removingCardIdsState: MutableState<Set<String>>,
    dataState: MutableState<List<PickupCode>>,
    selectedPickupCodeState: MutableState<PickupCode?>,
    showViewDialogState: MutableState<Boolean>,
) {
    // The arguments are positional, so their order must match PickupCardAnimatedContent's
    // parameters. showCustomToastState and showViewDialogState are both MutableState<Boolean>, so
    // swapping them would still compile.
    val content = PickupCardAnimatedContent(
        isProMember, pickupCode, onNavigateToSubscription, coroutineScope, repository, context, onDataUpdate,
        lastGlobalClickTimeState, globalClickCountState, toastMessageState, showCustomToastState,
        removingCardIdsState, dataState, selectedPickupCodeState, showViewDialogState,
    )
    // with(content) makes the returned object the receiver, so its Content() runs inside this
    // composable.
    with(content) { Content() }
}

/**
 * 已取列表中的卡片：点击查看详情（可撤销取件）；选择模式下点击切换选中
 */
@Composable
fun SelectablePickupCodeCard(
    pickupCode: PickupCode,
    onNavigateToSubscription: () -> Unit,
    isProMember: Boolean,
    isSelectMode: Boolean,
    isSelected: Boolean,
    onSelectionChange: (Boolean) -> Unit,
    selectedPickupCodeState: MutableState<PickupCode?>,
    showViewDialogState: MutableState<Boolean>,
) {
    // The card is locked only when the user is not a Pro member and this code requires Pro to
    // view.
    val requiresProLock = !isProMember && pickupCode.requiresProToView
    // The view action is rebuilt only when the lock flag, the navigation callback or the code
    // changes. The two state holders are not keys, so they must stay the same objects across
    // recompositions.
    val onViewClick = remember(requiresProLock, onNavigateToSubscription, pickupCode) {
        ViewPickupCodeAction(requiresProLock, onNavigateToSubscription, pickupCode, selectedPickupCodeState, showViewDialogState)
    }
    Row(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (isSelectMode) {
            Checkbox(checked = isSelected, onCheckedChange = onSelectionChange)
        }
        // In select mode, tapping the card toggles the selection the same way the checkbox does,
        // instead of running the view action.
        PickupCodeCard(
            pickupCode = pickupCode,
            onPickupClick = ::emptyClickAction,
            onViewClick = if (isSelectMode) ({ onSelectionChange(!isSelected) }) else onViewClick,
            requiresProLock = requiresProLock,
            onNavigateToSubscription = onNavigateToSubscription,
        )
    }
}

/**
 * 到站时间的展示信息：今天到站的标记为新到，三天及以上提醒尽快取件
 */
internal fun arrivalDisplayInfo(pickupCode: PickupCode, now: Long = System.currentTimeMillis()): ArrivalDisplayInfo {
    // Days are counted as calendar-day boundaries, not 24-hour spans. Arriving at 23:50 and
    // checking at 00:10 the next day gives 1.
    val days = daysBetween(pickupCode.dateAdded, now)
    // For example, day 0 gives "今天 09:30 到站". The else branch covers day 2 and later, and also
    // negative days when dateAdded lies after now; both show the MM-dd date.
    val prefix = when (days) {
        0 -> "今天 " + SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(pickupCode.dateAdded)) + " 到站"
        1 -> "昨天到站"
        else -> SimpleDateFormat("MM-dd", Locale.getDefault()).format(Date(pickupCode.dateAdded)) + " 到站"
    }
    // Day 0 sets only the fresh flag, day 3 or more sets only the late flag, and days 1 and 2 set
    // neither.
    return ArrivalDisplayInfo(
        prefixText = prefix,
        suffixText = if (days >= 3) "已放 $days 天，尽快取件" else null,
        showFreshIndicator = days == 0,
        showLateReminder = days >= 3,
        daysSinceArrival = days,
    )
}

/**
 * A new SimpleDateFormat is made on each call, and a null time yields an empty string.
 */
private fun formatCardTime(time: Long?): String =
    time?.let { SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(it)) } ?: ""
