/*
 * Draws one row of a lazy number picker, called through invoke, which only forwards to the
 * LazyItemScope extension. Each row shows its integer and is larger and darker when its index
 * equals the shared selected index. Tapping a row writes the index into the shared state first and
 * then calls the callback, so the callback already sees the new selection.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

class IndexedItemContent(
  private val items: List<Int>,
  private val itemHeight: Dp,
  private val currentSelectedIndex: MutableState<Int>,
  private val onSelectionChanged: (Int) -> Unit,
) {

  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    scope.PickerItem(index)
  }

  @Composable
  private fun LazyItemScope.PickerItem(
    index: Int,
  ) {
    // Indexing throws for an index outside items, so callers must pass valid row indices.
    val value = items[index]
    val isSelected = index == currentSelectedIndex.value

    // Custom centered content for any item
    Box(
      modifier = Modifier
        .fillMaxWidth()
        .height(itemHeight)
        .clickable {
          // Update current selected index
          currentSelectedIndex.value = index
          onSelectionChanged(index)
        },
      contentAlignment = Alignment.Center
    ) {
      Text(
        text = value.toString().padStart(2, '0'),
        fontSize = if (isSelected) 24.sp else 18.sp,
        fontWeight = if (isSelected) FontWeight.Medium else FontWeight.Normal,
        color = if (isSelected) Color.Black else Color.Gray.copy(alpha = 0.7f),
        textAlign = TextAlign.Center
      )
    }
  }
}
