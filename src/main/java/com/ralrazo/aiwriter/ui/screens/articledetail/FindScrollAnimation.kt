package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

/**
 * Scroll to the find-target paragraph if one is registered.
 *
 * Requires the outer scroll container [scrollState], [boxLayoutYState], paragraph
 * [paragraphBounds], [density], [findScrollTargetState], and [findBarHeightPxState].
 */
internal suspend fun scrollToFindTarget(
    paragraphBounds: SnapshotStateMap<Int, Pair<Float, Float>>,
    density: Density,
    scrollState: ScrollState,
    findScrollTargetState: MutableState<Int>,
    findBarHeightPxState: MutableState<Float>,
    boxLayoutYState: MutableState<Float>,
) {
    val targetIndex = findScrollTargetState.value
    if (targetIndex >= 0) {
        // The finally block also runs when the animation is cancelled.
        try {
            // Without recorded bounds nothing scrolls, but the target is still cleared below.
            val bounds = paragraphBounds[targetIndex]
            if (bounds != null) {
                // Keep the paragraph top 12dp below the find bar.
                val barHeight = findBarHeightPxState.value
                val margin = with(density) { 12.dp.toPx() }
                val visibleTop = barHeight + margin
                val boxY = boxLayoutYState.value
                val highlightTop = boxY + bounds.first
                // Example: bar 120px, margin 24px at density 2 gives visibleTop 144; boxY 50 plus
                // paragraph top 400 is 450, so scroll to 306. The scroll is clamped at 0 for
                // paragraphs near the top.
                val desired = maxOf(0, (highlightTop - visibleTop).toInt())
                scrollState.animateScrollTo(desired)
            }
        } finally {
            // Only clear if no new target was set while we were animating.
            if (findScrollTargetState.value == targetIndex) {
                findScrollTargetState.value = -1
            }
        }
    }
}
