package com.ralrazo.aiwriter.ui.screens.sampleessay

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal class PressPositionTracker(
    private val pressPosition: MutableState<Offset>
) {

    // Keeps recording where the first pointer is pressed, for as long as the scope lives.
    suspend fun AwaitPointerEventScope.track() {
        // Never returns; it stops only when the calling coroutine is cancelled.
        while (true) {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull()
            // Releases don't update it, so the last pressed point is kept.
            if (change?.pressed == true) {
                pressPosition.value = change.position
            }
        }
    }

}
