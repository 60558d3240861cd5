/*
 * Positions the paragraph content menu at the press point instead of at the popup anchor. The
 * window position is the content box's window offset plus the press offset inside the box. Both
 * states are read on each calculation, so updated values are picked up whenever the popup is
 * positioned again.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Both states are written elsewhere. The second one holds the long-press offset in box
 * coordinates.
 */
internal class MenuPositionProvider(
    private val boxPositionInWindowDelegate: MutableState<Offset>,
    private val contentPressOffsetDelegate: MutableState<Offset>,
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // anchorBounds is not used. The position comes only from the two states.
        val x = (boxPositionInWindowDelegate.value.x + contentPressOffsetDelegate.value.x).toInt()
        val y = (boxPositionInWindowDelegate.value.y + contentPressOffsetDelegate.value.y).toInt()
        // Below the press point if it fits, otherwise above it, clamped to the top
        val finalY = if (popupContentSize.height + y <= windowSize.height) {
            y
        } else {
            (y - popupContentSize.height).coerceAtLeast(0)
        }
        // x is clamped to [0, window width − popup width], with the upper bound floored at 0. With
        // window 1080, popup 400 and x 900, the result is 680.
        return IntOffset(x.coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0)), finalY)
    }
}
