package com.obmetia.pickupcode.android.presentation.ui.screen

/**
 * Maps every index of items to a null content type.
 */
class IndexedNullContentType(
  private val items: List<Int>,
) : (Int) -> Any? {

  public override fun invoke(index: Int): Any? {
    // Indexing still throws for an out-of-range index, although the content type is always null.
    items[index]
    return null
  }
}
