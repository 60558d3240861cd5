/*
 * Leaves insert-paragraph mode once a positive exit tick has been requested. It first reads the
 * paragraph index at the top of the viewport. It passes that index to compensateInsertModeScroll
 * with entering set to false, and only afterwards calls exitInsertParagraphMode.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.Density
import kotlin.Pair

private fun exitInsertParagraphModeIfRequested(
    viewModel: ArticleDetailViewModel,
    insertModeExitRequestTick: MutableState<Int>,
    scrollState: ScrollState,
    paragraphBounds: SnapshotStateMap<Int, Pair<Float, Float>>,
    boxLayoutY: MutableState<Float>,
    density: Density,
    insertModeScrollRemainder: MutableState<Float>
) {
    val tick = insertModeExitRequestTick.value
    // A tick of zero or below means no exit request. Nothing happens either while the view model
    // is not in insert mode.
    if (tick <= 0 || !viewModel.isInsertParagraphMode) return
    // The anchor is read before exiting, so it comes from the layout that is still in insert mode.
    val anchorTop = viewportTopParagraphIndex(scrollState, paragraphBounds, boxLayoutY)
    compensateInsertModeScroll(
        viewModel = viewModel,
        density = density,
        scrollState = scrollState,
        insertModeScrollRemainder = insertModeScrollRemainder,
        anchorParagraphIndex = anchorTop,
        entering = false
    )
    viewModel.exitInsertParagraphMode()
}
