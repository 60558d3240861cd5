/*
 * Key function that returns null for every item, whatever the item is.
 */
package com.ralrazo.aiwriter.ui.screens.material

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
