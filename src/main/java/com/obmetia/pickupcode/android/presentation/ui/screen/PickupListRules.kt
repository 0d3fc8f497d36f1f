/*
 * Holds the rules the pickup list applies, plus a few small state and gesture helpers. Filtering
 * and date grouping measure each code by referenceTime, which is arrival for pending codes and
 * completion for picked-up ones. Filtering counts age in calendar days through daysBetween.
 * Sorting by code splits each code into numeric and text segments, so numbers compare by value
 * rather than character by character. handlePackageTabSelection resets the filters on a tab
 * change, updateClickCounts clears the pickup counter after a quiet window, and the swipe detector
 * reports a horizontal drag's total distance.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.obmetia.pickupcode.android.domain.model.PickupCode
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.abs

/** 筛选项“所有”：不按签名或时间筛选 */
internal const val FILTER_ALL = "所有"

/** 时间筛选项（按到站时间，已取页按取件时间） */
internal val TIME_FILTER_OPTIONS = listOf("今天", "近3天", "近7天", "更早")

// 与 PickupCardAnimatedContent 一致：五分钟内的取件合并计数
private const val CLICK_COUNT_WINDOW_MS = 300_000L

/** 已取件的完成时间；没有记录时按添加时间 */
internal fun getCompletedTime(code: PickupCode): Long? = code.dateCompleted ?: code.dateAdded

/** 列表排序、筛选与分组所参照的时间：待取按到站，已取按取件 */
private fun referenceTime(code: PickupCode): Long =
    if (code.isCompleted) getCompletedTime(code) ?: code.dateAdded else code.dateAdded

/**
 * Both instants are set to local midnight in the default time zone before subtracting. A `from`
 * later than `to` gives a negative count.
 */
internal fun daysBetween(from: Long, to: Long): Int {
    fun dayStart(millis: Long) = Calendar.getInstance().apply {
        timeInMillis = millis
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis
    // Integer division truncates. From 23:00 one day to 01:00 the next day, the midnights are one
    // day apart, which gives 1.
    return ((dayStart(to) - dayStart(from)) / 86_400_000L).toInt()
}

/**
 * 签名筛选与时间筛选；"所有" 不筛选
 */
internal fun filterPickupCodes(
    codes: List<PickupCode>,
    selectedSignature: String,
    selectedTimeFilter: String,
    now: Long = System.currentTimeMillis(),
): List<PickupCode> = codes.filter { code ->
    val signatureMatches = selectedSignature == FILTER_ALL || signatureOf(code) == selectedSignature
    // Because referenceTime is used, the picked-up tab filters by completion day rather than
    // arrival day.
    val days = daysBetween(referenceTime(code), now)
    // "今天" keeps day 0, "近3天" keeps days 0–2, "近7天" keeps days 0–6, and "更早" keeps 7 and later.
    // FILTER_ALL and any other value keep everything. Negative days pass the two "近" filters but
    // not "更早".
    val timeMatches = when (selectedTimeFilter) {
        "今天" -> days == 0
        "近3天" -> days < 3
        "近7天" -> days < 7
        "更早" -> days >= 7
        else -> true
    }
    signatureMatches && timeMatches
}

/** 卡片上显示的签名：短信签名，没有时用快递公司 */
internal fun signatureOf(code: PickupCode): String = code.signature?.takeIf { it.isNotBlank() } ?: code.courier

/** 当前列表中可选的签名 */
internal fun availableSignatures(codes: List<PickupCode>): List<String> =
    codes.map(::signatureOf).filter { it.isNotBlank() }.distinct()

/**
 * 排序：时间（最新在前）、签名（件数多的签名在前，同签名按时间）、取件码（数字段按数值比较）
 */
internal fun sortPickupCodes(codes: List<PickupCode>, sortMode: PickupSortMode): List<PickupCode> {
    // When every code is completed, the list is ordered by the completion comparator; otherwise it
    // is ordered newest arrival first. An empty list satisfies all() and takes the first branch.
    val byTime = if (codes.all { it.isCompleted }) {
        codes.sortedWith(CompletedTimeDescendingComparator())
    } else {
        codes.sortedByDescending { it.dateAdded }
    }
    return when (sortMode) {
        PickupSortMode.TIME -> byTime
        // groupBy keeps the time order inside each signature group. The groups are then reordered
        // by GroupSizeDescendingComparator and flattened back into one list.
        PickupSortMode.SIGNATURE -> byTime.groupBy(::signatureOf).toList()
            .sortedWith(GroupSizeDescendingComparator()).flatMap { it.second }
        // The CODE mode sorts the input list directly and does not use byTime.
        PickupSortMode.CODE -> codes.sortedWith { a, b -> comparePickupCodes(a.code, b.code) }
    }
}

/** 把取件码拆成数字段与文字段，如 "A12-3" -> [A, 12, 3] */
internal fun pickupCodeSegments(code: String): List<PickupCodeSegment> {
    val segments = mutableListOf<PickupCodeSegment>()
    var current = StringBuilder()
    var currentType: CharType? = null
    fun flush() {
        if (current.isNotEmpty()) {
            segments += if (currentType == CharType.Digit) {
                // A digit run too long for a Long fails toLongOrNull and is kept as a Text
                // segment.
                current.toString().toLongOrNull()?.let { PickupCodeSegment.Numeric(it) } ?: PickupCodeSegment.Text(current.toString())
            } else {
                PickupCodeSegment.Text(current.toString())
            }
        }
        current = StringBuilder()
    }
    for (ch in code) {
        val type = when {
            ch.isDigit() -> CharType.Digit
            ch.isLetter() -> CharType.Letter
            else -> CharType.Other
        }
        // A change of character type closes the previous run, so each segment is one unbroken run
        // of a single type. Separators are never appended and only split runs. In "A12-3", the '-'
        // closes "12", and "3" starts a new run.
        if (type != currentType) flush()
        currentType = type
        if (type != CharType.Other) current.append(ch)
    }
    // The last run has no type change after it, so it is flushed here.
    flush()
    return segments
}

/** 逐段比较：数字段按数值、文字段按字典序，数字段排在文字段前 */
internal fun comparePickupCodes(a: String, b: String): Int {
    val left = pickupCodeSegments(a)
    val right = pickupCodeSegments(b)
    for (i in 0 until minOf(left.size, right.size)) {
        val l = left[i]
        val r = right[i]
        val result = when {
            l is PickupCodeSegment.Numeric && r is PickupCodeSegment.Numeric -> l.value.compareTo(r.value)
            l is PickupCodeSegment.Text && r is PickupCodeSegment.Text -> l.value.compareTo(r.value)
            // At the same position, a numeric segment sorts before a text one. For example, "12A"
            // comes before "A12".
            l is PickupCodeSegment.Numeric -> -1
            else -> 1
        }
        if (result != 0) return result
    }
    // When all shared segments are equal, the code with fewer segments sorts first, for example
    // "A1" before "A1B". "A-1" and "A1" compare as equal.
    return left.size.compareTo(right.size)
}

/** 已取列表按取件日期分组（MM-dd），最近的日期在前 */
internal fun groupByCompletionDate(codes: List<PickupCode>): List<Pair<String, List<PickupCode>>> {
    val format = SimpleDateFormat("MM-dd", Locale.getDefault())
    // Groups are keyed by the MM-dd text of referenceTime, and the keys are ordered by
    // DateStringDescendingComparator.
    return codes.groupBy { format.format(Date(referenceTime(it))) }.toList()
        .sortedWith(DateStringDescendingComparator())
        .map { (date, group) -> date to group.sortedWith(CompletedTimeNestedDescendingComparator()) }
}

/**
 * 切换待取/已取：回到包裹页，收起筛选并重置筛选条件
 */
internal fun handlePackageTabSelection(
    selectedPackageTab: MutableIntState,
    selectedBottomTab: MutableState<Int>,
    showFilters: MutableState<Boolean>,
    selectedSignature: MutableState<String>,
    selectedTimeFilter: MutableState<String>,
    targetTabIndex: Int,
) {
    // Switching always returns to bottom tab 0, even when the package tab is already the target.
    // The filters are reset only when the package tab actually changes.
    selectedBottomTab.value = 0
    if (selectedPackageTab.intValue != targetTabIndex) {
        selectedPackageTab.intValue = targetTabIndex
        showFilters.value = false
        selectedSignature.value = FILTER_ALL
        selectedTimeFilter.value = FILTER_ALL
    }
}

/** 五分钟内没有新的取件时清零取件计数 */
internal suspend fun updateClickCounts(
    currentTime: Long,
    lastGlobalClickTime: MutableState<Long>,
    globalClickCount: MutableState<Int>,
) {
    // Each pickup starts its own wait. The reset happens only if no later pickup has replaced
    // lastGlobalClickTime. For example, with clicks at t and t+60s, only the second wait clears
    // the count, 300 s after its own click.
    delay(CLICK_COUNT_WINDOW_MS)
    if (lastGlobalClickTime.value == currentTime) {
        globalClickCount.value = 0
        lastGlobalClickTime.value = 0L
    }
}

/**
 * 横向滑动：只有横向位移占优的拖动才算滑动，松手时报告总位移（左滑为负）
 */
internal suspend fun PointerInputScope.detectHorizontalSwipeWithDirectionArbitration(onSwipe: (dragAmount: Float) -> Unit) {
    var total = 0f
    detectHorizontalDragGestures(
        onDragStart = { total = 0f },
        onDragEnd = { if (abs(total) > 0f) onSwipe(total) },
    ) { change, dragAmount ->
        change.consume()
        total += dragAmount
    }
}
