/*
 * Lays out the controls above the pickup list in three stacked parts: the sort chips with a toggle
 * for the filter panel, the optional signature and time filter rows, and one action button chosen
 * by the current tab. It keeps no state of its own. Every chip and button reports through a
 * callback, and the caller must feed back sortMode, the selected filters and showFilters for the
 * change to appear.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 列表上方的排序与筛选区：排序方式、签名与时间筛选，待取页可全部取件，已取页可删除全部已取
 */
@Composable
internal fun FilterSection(
    sortMode: PickupSortMode,
    onSortModeChange: (PickupSortMode) -> Unit,
    selectedSignature: String,
    availableSignatures: List<String>,
    onSignatureSelected: (String) -> Unit,
    selectedPackageTab: Int,
    onBulkClick: () -> Unit,
    selectedTimeFilter: String,
    onTimeFilterChange: (String) -> Unit,
    showFilters: Boolean,
    onToggleFilters: () -> Unit,
    onDeleteCompleted: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A chip counts as selected when its mode equals sortMode, so at most one of the three
            // is highlighted. A tap reports its mode even if that mode is already selected.
            listOf(PickupSortMode.TIME to "按时间", PickupSortMode.SIGNATURE to "按签名", PickupSortMode.CODE to "按取件码")
                .forEach { (mode, label) ->
                    FilterChip(
                        selected = sortMode == mode,
                        onClick = { onSortModeChange(mode) },
                        label = { Text(label, fontSize = 13.sp) },
                    )
                }
            // The label switches between "收起" and "筛选" only after the caller flips showFilters in
            // response to onToggleFilters.
            TextButton(onClick = onToggleFilters) {
                Icon(Icons.Filled.FilterList, contentDescription = "筛选")
                Text(if (showFilters) "收起" else "筛选")
            }
        }
        if (showFilters) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.padding(vertical = 4.dp)) {
                // FILTER_ALL is placed first, so index 0 is always the no-filter option, followed
                // by the signatures in the order the caller supplied.
                val signatureOptions = listOf(FILTER_ALL) + availableSignatures
                // SignatureItemContent returns a function, which is called here with the item
                // scope and the index to emit each option.
                items(signatureOptions.size) { index ->
                    SignatureItemContent(signatureOptions, onSignatureSelected, selectedSignature)(this, index)
                }
            }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.padding(vertical = 4.dp)) {
                // One leading time item comes from TimeFilterItem, and the four
                // TIME_FILTER_OPTIONS entries follow it.
                item { TimeFilterItem(onTimeFilterChange, selectedTimeFilter)(this) }
                items(TIME_FILTER_OPTIONS.size) { index ->
                    TimeFilterItemContent(TIME_FILTER_OPTIONS, onTimeFilterChange, selectedTimeFilter)(this, index)
                }
            }
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // Tab 0 gets the bulk pickup button. Any other tab index gets the red delete button
            // instead.
            if (selectedPackageTab == 0) {
                TextButton(onClick = onBulkClick) { Text("全部取件") }
            } else {
                TextButton(onClick = onDeleteCompleted) { Text("删除已取", color = Color(0xFFD32F2F)) }
            }
        }
    }
}

