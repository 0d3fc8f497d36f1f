package com.obmetia.pickupcode.android.presentation.ui.screen

import com.obmetia.pickupcode.android.domain.model.PickupCode
import kotlin.comparisons.compareValues

/**
 * 分组大小排序比较器（按分组内容数量降序排列）
 */
internal class GroupSizeDescendingComparatorAlt : Comparator<Pair<String, List<PickupCode>>> {
    /**
     * Larger groups sort first; equal sizes compare as 0, so a stable sort keeps their order.
     */
    override fun compare(a: Pair<String, List<PickupCode>>, b: Pair<String, List<PickupCode>>): Int {
        return compareValues(b.second.size, a.second.size)
    }
}
