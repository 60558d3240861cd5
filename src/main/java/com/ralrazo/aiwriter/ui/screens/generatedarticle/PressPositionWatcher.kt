package com.ralrazo.aiwriter.ui.screens.generatedarticle

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Wraps a pointer input scope and delegates the pointer event loop to [PressPositionTracker].
 */
internal class PressPositionWatcher(
    private val pressPosition: MutableState<Offset>
) {
    suspend operator fun invoke(pointerInputScope: PointerInputScope) {
        // Suspends for the whole lifetime of the pointer input, because track() loops forever.
        // Nothing placed after it would run.
        pointerInputScope.awaitPointerEventScope {
            with(PressPositionTracker(pressPosition)) {
                track()
            }
        }
    }
}
