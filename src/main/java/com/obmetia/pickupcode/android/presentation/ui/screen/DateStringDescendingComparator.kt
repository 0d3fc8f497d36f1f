/*
 * Sorts pairs by the month-day string in their first element, newest first. Each key gets the
 * current year prepended and is parsed as yyyy-MM-dd into epoch milliseconds. The second element
 * is ignored.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.comparisons.compareValues

/**
 * 日期排序比较器（按日期降序排列，最近的日期在前）
 */
internal class DateStringDescendingComparator : Comparator<Pair<String, Any>> {
    override fun compare(a: Pair<String, Any>, b: Pair<String, Any>): Int {
        val dateA = try {
            // The current year is read on every comparison, so every key is placed in that year
            // and none can sort as a previous year.
            val currentYear = Calendar.getInstance().get(Calendar.YEAR)
            SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                .parse("$currentYear-${a.first}")
                ?.time ?: 0L
        } catch (e: Exception) {
            // An unparseable key becomes 0, the epoch. It is smaller than any current-year time,
            // so it sorts after all valid dates.
            0L
        }
        
        val dateB = try {
            val currentYear = Calendar.getInstance().get(Calendar.YEAR)
            SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                .parse("$currentYear-${b.first}")
                ?.time ?: 0L
        } catch (e: Exception) {
            0L
        }
        // 降序排列：较晚的日期在前
        return compareValues(dateB, dateA)
    }
}
