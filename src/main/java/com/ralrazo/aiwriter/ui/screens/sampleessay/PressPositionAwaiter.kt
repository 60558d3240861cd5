/*
 * Runs a PressPositionTracker inside the pointer scope, so pressPosition follows the first pressed
 * pointer until this coroutine is cancelled.
 */
package com.ralrazo.aiwriter.ui.screens.sampleessay

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal class PressPositionAwaiter(
    private val pressPosition: MutableState<Offset>
) {

    suspend fun await(scope: PointerInputScope) {
        val tracker = PressPositionTracker(pressPosition)
        scope.awaitPointerEventScope {
            // The tracker loops forever, so await never returns normally.
            with(tracker) { track() }
        }
    }

}
