/*
 * Turns an (index, item) key function into a lookup by index alone.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

class IndexedItemKey(
  private val key: (index: Int, item: Int) -> Any,
  private val items: List<Int>,
) : (Int) -> Any {

  public override fun invoke(index: Int): Any = key(index, items[index])
}
