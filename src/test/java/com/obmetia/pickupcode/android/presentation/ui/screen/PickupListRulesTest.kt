/*
 * Checks the pure list rules (sortPickupCodes, filterPickupCodes, availableSignatures and
 * groupByCompletionDate) on PickupCode values built by code(), with no UI and no database. All
 * times are offsets from one now taken per test instance, so each expected order can be traced
 * from the offsets. Arrival filters take now as an argument, while signature filtering does not
 * need it.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import com.obmetia.pickupcode.android.domain.model.PickupCode
import org.junit.Assert.assertEquals
import org.junit.Test

/** Sorting, filtering and date grouping of the home list. */
class PickupListRulesTest {
    /**
     * One day in milliseconds.
     */
    private val day = 86_400_000L
    private val now = System.currentTimeMillis()

    /**
     * The id equals the code. Passing a completion time marks the code completed.
     */
    private fun code(code: String, signature: String? = null, added: Long = now, completed: Long? = null) =
        PickupCode(id = code, code = code, courier = "中通", signature = signature, dateAdded = added,
            isCompleted = completed != null, dateCompleted = completed)

    @Test
    fun sortsByTimeSignatureGroupSizeAndCodeSegments() {
        val codes = listOf(code("2-10", "兔喜", now - 3), code("2-9", "驿站", now - 2), code("A-1", "兔喜", now - 1), code("10-1", "丰巢", now))
        // TIME puts the newest dateAdded first: 10-1 at now, then A-1 at now-1, 2-9 at now-2 and
        // 2-10 at now-3.
        assertEquals(listOf("10-1", "A-1", "2-9", "2-10"), sortPickupCodes(codes, PickupSortMode.TIME).map { it.code })
        // The signature with two codes comes first (A-1 before 2-10), followed by the single-code
        // signatures.
        assertEquals(listOf("A-1", "2-10", "10-1", "2-9"), sortPickupCodes(codes, PickupSortMode.SIGNATURE).map { it.code })
        // Segments compare as numbers, so 2-9 comes before 2-10 and both before 10-1. The
        // non-numeric A-1 sorts last.
        assertEquals(listOf("2-9", "2-10", "10-1", "A-1"), sortPickupCodes(codes, PickupSortMode.CODE).map { it.code })
    }

    @Test
    fun pickedUpCodesSortByCompletionTime() {
        val codes = listOf(code("a", completed = now - 5 * day), code("b", completed = now), code("c", completed = now - day))
        // Completed codes order by dateCompleted, newest first: b at now, c one day back, a five
        // days back.
        assertEquals(listOf("b", "c", "a"), sortPickupCodes(codes, PickupSortMode.TIME).map { it.code })
    }

    @Test
    fun filtersBySignatureAndArrivalTime() {
        val codes = listOf(code("today", "兔喜"), code("old", "兔喜", now - 10 * day), code("other", "驿站", now - 2 * day))
        // Filtering by signature keeps the input order.
        assertEquals(listOf("today", "old"), filterPickupCodes(codes, "兔喜", FILTER_ALL).map { it.code })
        assertEquals(listOf("today"), filterPickupCodes(codes, FILTER_ALL, "今天", now).map { it.code })
        // The two-day-old code falls in the last three days; the ten-day-old one does not.
        assertEquals(listOf("today", "other"), filterPickupCodes(codes, FILTER_ALL, "近3天", now).map { it.code })
        assertEquals(listOf("old"), filterPickupCodes(codes, FILTER_ALL, "更早", now).map { it.code })
        // Each signature is listed once, even though two codes share 兔喜.
        assertEquals(listOf("兔喜", "驿站"), availableSignatures(codes))
    }

    @Test
    fun pickedUpCodesAreGroupedByDateNewestFirst() {
        val codes = listOf(code("a", completed = now - day), code("b", completed = now), code("c", completed = now - 100))
        // b (now) and c (100 ms earlier) share a completion date, and a (a day earlier) forms a
        // second group after them.
        assertEquals(listOf(listOf("b", "c"), listOf("a")), groupByCompletionDate(codes).map { (_, g) -> g.map { it.code } })
    }
}
