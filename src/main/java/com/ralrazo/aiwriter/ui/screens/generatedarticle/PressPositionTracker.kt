package com.ralrazo.aiwriter.ui.screens.generatedarticle

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Tracks pointer press positions and stores the latest position in [pressPosition].
 */
internal class PressPositionTracker(
    private val pressPosition: MutableState<Offset>
) {
    // Declared as an extension so it can be called from the restricted pointer event scope
    suspend fun AwaitPointerEventScope.track() {
        // Loops until the pointer input is cancelled and never returns normally.
        while (true) {
            val event = awaitPointerEvent()
            // Only the first pointer is read. Moves while pressed update the position, and a
            // release keeps the last pressed position.
            event.changes.firstOrNull()?.let { change ->
                if (change.pressed) {
                    pressPosition.value = change.position
                }
            }
        }
    }
}
