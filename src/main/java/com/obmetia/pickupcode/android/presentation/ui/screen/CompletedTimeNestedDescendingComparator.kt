/*
 * Sorts pickup codes by completed time, latest first, using the same swapped compareValues
 * arguments as the non-nested comparator.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import com.obmetia.pickupcode.android.domain.model.PickupCode
import kotlin.comparisons.compareValues

/**
 * 取件完成时间排序比较器（嵌套版本）
 */
internal class CompletedTimeNestedDescendingComparator : Comparator<PickupCode> {
    override fun compare(a: PickupCode, b: PickupCode): Int {
        return compareValues(getCompletedTime(b), getCompletedTime(a))
    }
}
