package com.ralrazo.aiwriter.ui.screens.recent

/**
 * Maps an item index to the key of the item at that index.
 */
private class ItemKeyLambda(
    private val displayList: List<Any?>,
    private val key: (Any?) -> Any
) : (Int) -> Any {
    /**
     * index must be within displayList, or the lookup throws.
     */
    override fun invoke(index: Int): Any = key(displayList[index])
}
