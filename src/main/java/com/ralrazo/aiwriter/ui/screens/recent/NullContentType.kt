package com.ralrazo.aiwriter.ui.screens.recent

/**
 * Default content type for list items: always null.
 */
private object NullContentType : (Any?) -> Any? {
    /**
     * Every item gets null, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
