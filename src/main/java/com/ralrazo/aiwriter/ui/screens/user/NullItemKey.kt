/*
 * Key function that ignores its argument and returns null for every item.
 */
package com.ralrazo.aiwriter.ui.screens.user

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
