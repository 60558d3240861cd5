/*
 * Positions a popup against a given selection rectangle instead of the anchor bounds. The popup is
 * centred horizontally on the rectangle and placed above it by default. Both coordinates are
 * clamped to stay at least marginPx inside the window.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

internal class SelectionMenuPositionProvider(
    private val rect: Rect,
    private val marginPx: Int,
    private val gapPx: Int
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize
    ): IntOffset {
        val centerX = (rect.left + rect.width / 2f - popupContentSize.width / 2f).toInt()
        // coerceAtLeast keeps the clamp range valid when the popup is too wide. For example,
        // window 300, popup 290 and margin 16 give -6, which is raised to 16, so x is pinned at
        // the left margin.
        val maxLeft = (windowSize.width - popupContentSize.width - marginPx).coerceAtLeast(marginPx)
        val x = centerX.coerceIn(marginPx, maxLeft)
        val yAbove = rect.top.toInt() - popupContentSize.height - gapPx
        // The popup goes above whenever it clears the top margin. Otherwise it goes gapPx below
        // the rectangle, clamped so it stays inside the window.
        val y = if (yAbove >= marginPx) {
            yAbove
        } else {
            val yBelow = rect.bottom.toInt() + gapPx
            val maxTop = (windowSize.height - popupContentSize.height - marginPx).coerceAtLeast(marginPx)
            yBelow.coerceIn(marginPx, maxTop)
        }
        return IntOffset(x, y)
    }
}
