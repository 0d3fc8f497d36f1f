/*
 * Sorts pickup codes by completed time, latest first: passing b's value before a's to
 * compareValues reverses ascending order.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import com.obmetia.pickupcode.android.domain.model.PickupCode
import kotlin.comparisons.compareValues

/**
 * 取件完成时间排序比较器
 */
internal class CompletedTimeDescendingComparator : Comparator<PickupCode> {
    override fun compare(a: PickupCode, b: PickupCode): Int {
        return compareValues(getCompletedTime(b), getCompletedTime(a))
    }
}
