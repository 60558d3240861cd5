/*
 * Places a popup centred horizontally on an x coordinate held by the view model, just above the
 * anchor with a gap of offset2dp pixels.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

internal class MoreMenuPositionProvider(private val viewModel: ArticleDetailViewModel, private val offset2dp: Int) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize
    ): IntOffset {
        // With anchor x 300, a 200×80 popup, anchor top 500 and offset 5, the result is (200,
        // 415); the window size is not used, so nothing is clamped.
        return IntOffset(
            x = viewModel.moreMenuAnchorX.toInt() - popupContentSize.width / 2,
            y = anchorBounds.top - popupContentSize.height - offset2dp
        )
    }
}
