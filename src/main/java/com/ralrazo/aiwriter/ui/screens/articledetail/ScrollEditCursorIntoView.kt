/*
 * Keeps the paragraph-edit cursor visible by mapping its Y into scroll-content coordinates and
 * animating the scroll when it leaves the viewport.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState

/** Scrolls so that the edit cursor stays visible, keeping [editScrollSlack] of margin. */
internal suspend fun scrollEditCursorIntoView(
    viewModel: ArticleDetailViewModel,
    scrollState: ScrollState,
    editScrollSlack: Float,
    editEntryScrollDone: MutableState<Boolean>,
    editCursorTopY: MutableState<Float>,
    editCursorBottomY: MutableState<Float>,
    boxLayoutY: MutableState<Float>,
    editBlockTopY: MutableState<Float>
) {
    if (!viewModel.isParagraphEditActive || !editEntryScrollDone.value) return
    if (editCursorTopY.value < 0f || editCursorBottomY.value < 0f) return
    val viewportHeight = scrollState.viewportSize.toFloat()
    // With zero height the viewport bottom equals its top, so the bottom branch would fire for
    // nearly any cursor.
    if (viewportHeight <= 0f) return
    val viewportTop = scrollState.value.toFloat()
    val viewportBottom = viewportTop + viewportHeight
    // Box, block and cursor offsets add up, e.g. 100 + 400 + 30 = 530.
    val cursorTop = boxLayoutY.value + editBlockTopY.value + editCursorTopY.value
    val cursorBottom = boxLayoutY.value + editBlockTopY.value + editCursorBottomY.value
    when {
        cursorTop < viewportTop -> scrollState.animateScrollTo((cursorTop - editScrollSlack).toInt().coerceAtLeast(0))
        // Bottom 1200, slack 48, viewport 800 scrolls to 448.
        cursorBottom > viewportBottom - editScrollSlack -> scrollState.animateScrollTo((cursorBottom + editScrollSlack - viewportHeight).toInt())
    }
}
