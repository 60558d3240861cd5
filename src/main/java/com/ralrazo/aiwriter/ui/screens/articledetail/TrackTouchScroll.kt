/*
 * Loops forever over final-pass pointer events, saving the content Y at each press and the scroll
 * value at each release.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

internal suspend fun AwaitPointerEventScope.trackTouchScroll(
    scrollState: ScrollState,
    lastTouchDownContentY: MutableState<Float>,
    lastTouchUpScrollValue: MutableState<Int>
) {
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Final)
        // Only the last pointer whose pressed state changed counts, and content Y adds the scroll
        // offset, so a scroll of 300 plus a touch at 120 gives 420.
        event.changes.lastOrNull { it.previousPressed != it.pressed }?.let { change ->
            if (change.pressed) lastTouchDownContentY.value = scrollState.value + change.position.y
            else lastTouchUpScrollValue.value = scrollState.value
        }
    }
}
