/*
 * Sets newParagraphVisible from whether the pending new paragraph overlaps the scroll viewport,
 * using a stricter more-than-half rule while isFirstEntry is true.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import kotlin.math.max
import kotlin.math.min

fun updateNewParagraphVisibility(
    viewModel: ArticleDetailViewModel,
    scrollState: ScrollState,
    newParagraphBottomY: MutableState<Float>,
    boxLayoutY: MutableState<Float>,
    newParagraphY: MutableState<Float>,
    isFirstEntry: MutableState<Boolean>,
    newParagraphVisible: MutableState<Boolean>
) {
    // The flag keeps its old value until a pending paragraph and positive layout positions exist.
    if (!viewModel.hasPendingParagraph || newParagraphBottomY.value <= 0f) return
    if (!(boxLayoutY.value > 0f)) return
    val top = boxLayoutY.value + newParagraphY.value
    val bottom = boxLayoutY.value + newParagraphBottomY.value
    val viewTop = scrollState.value.toFloat()
    val viewBottom = scrollState.viewportSize + viewTop
    val isFirst = isFirstEntry.value
    // Example: a paragraph spanning 300–500 in a viewport spanning 0–420 shows 120 of 200 px,
    // which is more than 100, so it counts as visible.
    val visible = if (isFirst) {
        val visibleHeight = min(bottom, viewBottom) - max(top, viewTop)
        val paraHeight = bottom - top
        bottom > top && visibleHeight > paraHeight / 2
    } else {
        // Later checks accept any overlap, including edges that only touch.
        bottom >= viewTop && top <= viewBottom
    }
    newParagraphVisible.value = visible
}
