/*
 * A function that ignores its argument and always returns null.
 */
package com.ralrazo.aiwriter.ui.screens.recent

object NullItemDefault : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
