/*
 * Detects horizontal drags in a pointer input scope, keeping the running rightward distance in the
 * shared dragOffsetPx state and calling onBack when a drag ends beyond swipeThresholdPx. Drag
 * start clears the view model's highlight and focused id, and both end and cancel reset the offset
 * to zero.
 */
package com.ralrazo.aiwriter.ui.screens.generatedarticle

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Handles horizontal swipe gestures for back navigation.
 */
internal class DragGestureHandler(
    private val viewModel: GeneratedArticleViewModel,
    private val swipeThresholdPx: Float,
    private val onBack: () -> Unit,
    private val dragOffsetPx: MutableState<Float>
) {
    suspend operator fun invoke(pointerInputScope: PointerInputScope) {
        with(pointerInputScope) {
            // Example with a 100 px threshold: drags of +60, -80 and +50 give offsets 60, 0 and
            // 50, so ending there does not call onBack.
            detectHorizontalDragGestures(
                onDragStart = {
                    viewModel.clearHighlight()
                    viewModel.clearFocusedId()
                },
                onDragEnd = {
                    if (dragOffsetPx.value > swipeThresholdPx) onBack()
                    dragOffsetPx.value = 0f
                },
                onDragCancel = {
                    dragOffsetPx.value = 0f
                },
                onHorizontalDrag = { change, dragAmount ->
                    // Only rightward drags are tracked; the offset never goes below zero
                    dragOffsetPx.value = (dragOffsetPx.value + dragAmount).coerceAtLeast(0f)
                }
            )
        }
    }
}
