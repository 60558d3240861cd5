/*
 * Maps a list index to that item's key; an out-of-range index throws.
 */
package com.ralrazo.aiwriter.ui.screens.material

class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
