/*
 * A content-type function that returns null for every item.
 */
package com.ralrazo.aiwriter.ui.screens.generatedarticle

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
