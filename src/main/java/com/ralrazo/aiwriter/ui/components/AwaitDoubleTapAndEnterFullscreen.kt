package com.ralrazo.aiwriter.ui.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.jvm.internal.Ref

/**
 * Watches the pointer stream for a double tap: two completed taps, each released without
 * moving past the touch slop, a quick interval apart, and within a small distance of each
 * other. On detection it consumes both the down and the release of the second tap and
 * calls [enterFullscreen].
 *
 * The position and time of the last tap are kept in [lastDownPosition] and [lastDownTimeMs]
 * so they carry over from one call to the next.
 */
private suspend fun AwaitPointerEventScope.awaitDoubleTapAndEnterFullscreen(
    lastDownPosition: Ref.LongRef,
    lastDownTimeMs: Ref.LongRef,
    doubleTapTimeoutMs: Long,
    maxTapOffsetPx: Float,
    enterFullscreen: () -> Unit,
) {
    // Downs already consumed by other handlers still count, so taps on the text still register.
    val down = awaitFirstDown(requireUnconsumed = false)
    val downPosition = down.position

    var up: PointerInputChange? = null
    var moved = false
    while (up == null && !moved) {
        val event = awaitPointerEvent()
        // If the pointer leaves the event, stop without recording a tap.
        val change = event.changes.firstOrNull { it.id == down.id } ?: return
        if ((change.position - downPosition).getDistance() > viewConfiguration.touchSlop) {
            moved = true
        } else if (!change.pressed && change.previousPressed) {
            up = change
        }
    }

    // A drag past the slop returns here, so the earlier tap stays stored and can still pair with
    // the next one.
    val release = up ?: return

    val now = System.currentTimeMillis()
    // A stored Offset.Unspecified never counts as a first tap.
    val isDoubleTap = Offset(lastDownPosition.element).isSpecified &&
        now - lastDownTimeMs.element < doubleTapTimeoutMs &&
        (downPosition - Offset(lastDownPosition.element)).getDistance() <= maxTapOffsetPx

    // Time is taken at release, so the interval runs release to release. The second tap is stored
    // too, so a third quick tap nearby also counts.
    lastDownTimeMs.element = now
    lastDownPosition.element = downPosition.packedValue

    if (isDoubleTap) {
        // Consumed so handlers that check consumption skip this tap.
        down.consume()
        release.consume()
        enterFullscreen()
    }
}
