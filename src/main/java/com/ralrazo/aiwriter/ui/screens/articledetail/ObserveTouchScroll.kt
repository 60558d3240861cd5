package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/** Records the content Y of each touch-down and the scroll value at each touch-up. */
internal suspend fun PointerInputScope.observeTouchScroll(
    scrollState: ScrollState,
    lastTouchDownContentY: MutableState<Float>,
    lastTouchUpScrollValue: MutableState<Int>
) {
    // This never returns on its own; the loop inside ends only when this coroutine is cancelled.
    awaitPointerEventScope {
        trackTouchScroll(scrollState, lastTouchDownContentY, lastTouchUpScrollValue)
    }
}
