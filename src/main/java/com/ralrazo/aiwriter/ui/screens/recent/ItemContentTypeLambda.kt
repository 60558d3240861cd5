package com.ralrazo.aiwriter.ui.screens.recent

/**
 * Maps an item index to the content type of the item at that index.
 */
private class ItemContentTypeLambda(
    private val displayList: List<Any?>,
    private val contentType: (Any?) -> Any?
) : (Int) -> Any? {
    /**
     * Like the key lookup, an index outside displayList throws.
     */
    override fun invoke(index: Int): Any? = contentType(displayList[index])
}
