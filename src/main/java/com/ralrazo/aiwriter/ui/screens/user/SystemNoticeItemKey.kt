package com.ralrazo.aiwriter.ui.screens.user

/**
 * Maps a lazy-list index to its item's key via the given function.
 */
class SystemNoticeItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
