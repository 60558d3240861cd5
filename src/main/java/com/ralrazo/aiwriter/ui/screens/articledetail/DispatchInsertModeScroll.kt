package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos

internal suspend fun dispatchInsertModeScroll(
    scrollState: ScrollState,
    insertModeScrollRemainder: MutableState<Float>,
) {
    val remainder = insertModeScrollRemainder.value
    // The negated test also returns on NaN, zero and negative remainders.
    if (!(remainder > 0f)) return
    // Wait one frame so the new layout is in place before scrolling.
    withFrameNanos { }
    scrollState.dispatchRawDelta(remainder)
    // A remainder written during the frame wait is kept for the next dispatch.
    if (insertModeScrollRemainder.value == remainder) {
        insertModeScrollRemainder.value = 0f
    }
}
