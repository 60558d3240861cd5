/*
 * Auto-scrolls to the paragraph of the view model's current failure, once per distinct failure. It
 * abandons the failed paragraph and re-enters insert mode when the failure came from an insert
 * operation. It then animates the scroll so the paragraph top lands 12dp below the viewport top.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlin.Pair

internal suspend fun scrollToFailedParagraph(
    viewModel: ArticleDetailViewModel,
    failureTargetIndex: Int,
    paragraphBounds: SnapshotStateMap<Int, Pair<Float, Float>>,
    density: Density,
    scrollState: ScrollState,
    lastAutoScrolledFailure: MutableState<ParagraphFailureInfo?>,
    insertModeScrollRemainder: MutableState<Float>,
    boxLayoutY: MutableState<Float>
) {
    val failure = viewModel.paragraphFailure ?: return
    // The failure is compared with the one last handled, so a repeat call for the same failure
    // does nothing.
    if (failure == lastAutoScrolledFailure.value) return

    val targetIndex = failureTargetIndex
    val targetY = if (targetIndex >= 0) {
        // If this paragraph's bounds are not measured yet, it returns before recording the
        // failure, so a later call can retry.
        paragraphBounds[targetIndex]?.first ?: return
    } else {
        0f
    }

    lastAutoScrolledFailure.value = failure
    // The failure is recorded and abandoned even when targetIndex is negative, but in that case no
    // scroll follows.
    viewModel.abandonFailedParagraphSilently()

    if (targetIndex < 0) return

    // Op type 2 is an insert operation: re-enter insert mode at the failed position.
    if (failure.opType == 2) {
        val entered = viewModel.enterInsertParagraphMode(targetIndex)
        if (entered) {
            compensateInsertModeScroll(
                viewModel = viewModel,
                density = density,
                scrollState = scrollState,
                insertModeScrollRemainder = insertModeScrollRemainder,
                anchorParagraphIndex = targetIndex,
                entering = true
            )
        }
    }

    val extraLift = with(density) { 12.dp.toPx() }
    // Example: box at 100px, paragraph top 400px and a lift of 36px at density 3 give a target of
    // 464. Negative sums clamp to 0.
    val scrollTarget = (boxLayoutY.value + targetY - extraLift)
        .toInt()
        .coerceAtLeast(0)
    scrollState.animateScrollTo(scrollTarget)
}
