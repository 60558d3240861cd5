/*
 * Maps every item to a null key, whatever its value.
 */
package com.ralrazo.aiwriter.ui.screens.user

internal object SystemNoticeScreenItemKey : (Any) -> Any? {
    override fun invoke(p1: Any): Any? = null
}
