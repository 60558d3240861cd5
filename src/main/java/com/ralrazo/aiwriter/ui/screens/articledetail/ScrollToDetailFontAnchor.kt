/*
 * Restores the reading position after a detail font change. It waits a frame, plus one more if the
 * anchored paragraph still reports its old height, then scales the saved offset inside that
 * paragraph by the new height and scrolls there. The pending anchor is consumed whether or not
 * bounds were found.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.withFrameNanos

internal suspend fun scrollToDetailFontAnchor(
    viewModel: ArticleDetailViewModel,
    paragraphBounds: SnapshotStateMap<Int, Pair<Float, Float>>,
    scrollState: ScrollState,
    boxLayoutY: MutableState<Float>,
) {
    val anchor = viewModel.pendingDetailFontAnchor ?: return
    withFrameNanos { }
    // Height unchanged means the paragraph has not been re-measured yet; wait another frame.
    if (paragraphBounds[anchor.displayIndex]?.second == anchor.paragraphHeight) {
        withFrameNanos { }
    }
    val bounds = paragraphBounds[anchor.displayIndex]
    if (bounds != null) {
        // Example: saved height 200 and offset 50 with new height 300 gives scale 1.5 and offset
        // 75; a zero saved height keeps the offset unscaled.
        val heightScale =
            if (anchor.paragraphHeight > 0f) {
                bounds.second / anchor.paragraphHeight
            } else {
                1f
            }
        val scaledOffset = (anchor.offsetInParagraph * heightScale).coerceIn(0f, bounds.second)
        val anchorY = boxLayoutY.value + bounds.first + scaledOffset
        scrollState.scrollTo(anchorY.toInt().coerceAtLeast(0))
    }
    viewModel.consumeDetailFontAnchor()
}
