/*
 * Adapts a per-message key function to an index-based key lookup over the same list.
 */
package com.ralrazo.aiwriter.ui.screens.user

import com.ralrazo.aiwriter.data.model.FeedbackMessage

internal class FeedbackScreenItemKey(
    private val key: (FeedbackMessage) -> Any,
    private val items: List<FeedbackMessage>,
) {
    operator fun invoke(index: Int): Any = key(items[index])
}
