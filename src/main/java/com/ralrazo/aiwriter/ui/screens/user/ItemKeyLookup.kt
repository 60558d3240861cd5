/*
 * Maps an index to the key of the item at that position.
 */
package com.ralrazo.aiwriter.ui.screens.user

private class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
