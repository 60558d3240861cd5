/*
 * Places a popup at an anchor window position plus a press offset, both read from state on each
 * call, ignoring anchorBounds and layoutDirection.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

internal class TitlePopupPositionProvider(
    private val titlePressAnchorWinPosState: MutableState<Offset>,
    private val titleCopyPressOffsetState: MutableState<Offset>
) : PopupPositionProvider {
    // Places the popup at the press position, kept inside the window horizontally
    // and moved above the press point when it does not fit below.
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize
    ): IntOffset {
        // Clamped to 0..(window width minus popup width): 1080 and 300 give 0..780, and a popup
        // wider than the window sits at 0.
        val xPos = (titlePressAnchorWinPosState.value.x + titleCopyPressOffsetState.value.x).toInt()
            .coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0))
        val yPos = (titlePressAnchorWinPosState.value.y + titleCopyPressOffsetState.value.y).toInt()
        if (yPos + popupContentSize.height <= windowSize.height) {
            return androidx.compose.ui.unit.IntOffset(xPos, yPos)
        }
        // Flip above: y 1800, popup 400 and window 2000 give 1400; the floor of 0 stops it passing
        // the top.
        return androidx.compose.ui.unit.IntOffset(xPos, (yPos - popupContentSize.height).coerceAtLeast(0))
    }
}
