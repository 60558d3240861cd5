/*
 * Adds a pointer-input modifier that spots a leftward swipe on one paragraph and reports its
 * damped offset. Each gesture maps the first touch to a paragraph, keeps only Normal items, and
 * waits past touch slop before committing. Crossing the edge threshold calls onTriggered once and
 * ends the gesture.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import kotlin.math.abs
import kotlin.ranges.coerceAtMost

// Damps the finger movement into the displayed drag offset
private const val DRAG_FACTOR = 0.2f

fun Modifier.detectParagraphLeftSwipe(
    paragraphBounds: Map<Int, Pair<Float, Float>>,
    displayItems: List<ParaDisplayItem>,
    enabled: Boolean,
    edgeThresholdPx: Float,
    onDragStateChange: (index: Int?, offsetPx: Float) -> Unit,
    onTriggered: (anchorIndex: Int) -> Unit,
): Modifier = pointerInput(paragraphBounds, displayItems, enabled, edgeThresholdPx) {
    // When disabled the block returns at once, so nothing is watched until a key changes and the
    // block restarts.
    if (!enabled) return@pointerInput
    awaitEachGesture {
        // requireUnconsumed = false lets a down already consumed elsewhere still start a swipe.
        val down = awaitFirstDown(requireUnconsumed = false)
        val yPos = down.position.y
        val paraIndex = findParagraphIndex(yPos, paragraphBounds)
        // A negative index means no paragraph lies under the touch, so the gesture is ignored.
        if (paraIndex < 0) return@awaitEachGesture
        val item = displayItems.getOrNull(paraIndex)
        if (item?.type != ParaDisplayType.Normal) return@awaitEachGesture

        val touchSlop = viewConfiguration.touchSlop
        var isDragging = false

        try {
            while (true) {
                val event = awaitPointerEvent()
                // A second finger means a pinch, not a swipe
                val activePointers = event.changes.count { it.pressed }
                if (activePointers > 1) break
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                if (!change.pressed) break

                val dx = change.position.x - down.position.x
                val dy = change.position.y - down.position.y

                if (!isDragging) {
                    // Below slop on both axes, keep waiting; past it, rightward, mostly vertical
                    // or consumed movement abandons the gesture, e.g. dx=-30, dy=40 breaks.
                    if (abs(dx) < touchSlop && abs(dy) < touchSlop) continue
                    if (dx >= 0f) break
                    if (abs(dx) <= abs(dy)) break
                    if (change.isConsumed) break
                    isDragging = true
                }

                // Moving back right clamps to 0, and the offset is a fifth of the travel: dx=-300
                // gives -60.
                val rawDrag = dx.coerceAtMost(0f)
                val dragPx = rawDrag * DRAG_FACTOR
                onDragStateChange(paraIndex, dragPx)
                change.consume()

                // With a 40px threshold the finger must travel 200px left to trigger.
                if (dragPx <= -edgeThresholdPx) {
                    onTriggered(paraIndex)
                    break
                }
            }
        } finally {
            // Reset the drag offset once a started drag ends
            if (isDragging) {
                // Runs on break or cancellation, but clears state only if a drag was reported.
                onDragStateChange(null, 0f)
            }
        }
    }
}
