/*
 * Tracks a horizontal swipe in dragOffsetPx, which never drops below zero, and calls onBack on
 * release past the threshold; the offset resets after either end or cancel.
 */
package com.ralrazo.aiwriter.ui.screens.sampleessay

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal class SwipeBackDragHandler(
    private val viewModel: SampleEssayViewModel,
    private val swipeThresholdPx: Float,
    private val onBack: () -> Unit,
    private val dragOffsetPx: MutableState<Float>
) {

    suspend fun handle(scope: PointerInputScope) {
        // Starting a drag clears both the focus and the highlight before any offset accumulates.
        scope.detectHorizontalDragGestures(
            onDragStart = {
                viewModel.clearFocusedId()
                viewModel.clearHighlight()
            },
            onDragEnd = {
                if (dragOffsetPx.value > swipeThresholdPx) {
                    // The comparison is strict: with a threshold of 100, a release at 100 stays
                    // and a release at 101 goes back.
                    onBack()
                }
                dragOffsetPx.value = 0f
            },
            onDragCancel = {
                dragOffsetPx.value = 0f
            },
            onHorizontalDrag = { _, dragAmount ->
                dragOffsetPx.value = (dragOffsetPx.value + dragAmount).coerceAtLeast(0f)
            }
        )
    }

}
