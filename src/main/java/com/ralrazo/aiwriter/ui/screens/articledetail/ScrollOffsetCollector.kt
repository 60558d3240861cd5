/*
 * Forwards each Int the collected flow emits to the text toolbar's scroll handler, one call per
 * value.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import kotlinx.coroutines.flow.FlowCollector

/**
 * 将正文区的滚动值转交给 [InlineEditorTextToolbar.onContentScrolled]。
 */
internal class ScrollOffsetCollector(
    private val textToolbar: InlineEditorTextToolbar,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        textToolbar.onContentScrolled(value)
    }
}
