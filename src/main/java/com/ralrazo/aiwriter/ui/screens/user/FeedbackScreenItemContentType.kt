/*
 * Adapts a per-message content-type function to an index lookup by reading the message at that
 * index.
 */
package com.ralrazo.aiwriter.ui.screens.user

import com.ralrazo.aiwriter.data.model.FeedbackMessage

internal class FeedbackScreenItemContentType(
    private val contentType: (FeedbackMessage) -> Any?,
    private val items: List<FeedbackMessage>,
) {
    operator fun invoke(index: Int): Any? = contentType(items[index])
}
