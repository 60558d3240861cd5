/*
 * Sets the pending-scroll flag while a paragraph result is awaited, and otherwise clears it and
 * resets both placeholder Y bounds to -1.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.runtime.MutableState

fun updateAwaitingPlaceholder(
    viewModel: ArticleDetailViewModel,
    awaitingPlaceholderScrollPending: MutableState<Boolean>,
    awaitingPlaceholderTopY: MutableState<Float>,
    awaitingPlaceholderBottomY: MutableState<Float>
) {
    if (viewModel.isAwaitingParagraphResult) {
        awaitingPlaceholderScrollPending.value = true
    } else {
        awaitingPlaceholderScrollPending.value = false
        awaitingPlaceholderTopY.value = -1f
        awaitingPlaceholderBottomY.value = -1f
    }
}
