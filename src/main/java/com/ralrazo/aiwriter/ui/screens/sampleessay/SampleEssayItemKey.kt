package com.ralrazo.aiwriter.ui.screens.sampleessay

/**
 * Maps a lazy-list index to the key of the item at that index.
 */
internal class SampleEssayItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException; keys must stay unique.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
