/*
 * Turns an item-based content-type function into an index-based one over a fixed list.
 */
package com.ralrazo.aiwriter.ui.screens.generatedarticle

class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside items throws from the list lookup.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
