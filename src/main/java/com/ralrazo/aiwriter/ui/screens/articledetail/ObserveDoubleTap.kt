package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Watches for a two-tap sequence and invokes [onDoubleTap] once both
 * taps land within the system's double-tap timeout and touch-slop radius of
 * each other. Events are observed in the initial pass without being consumed.
 * The first tap is recorded only on release, not press, and only if the
 * pointer stayed within touch slop of where it was pressed; a drag (for
 * example a text scroll that happens to end quickly) resets the sequence.
 */
internal fun Modifier.observeDoubleTap(onDoubleTap: () -> Unit): Modifier =
    pointerInput(onDoubleTap) {
        awaitPointerEventScope {
            // Zero means no first tap is pending; every reset of the sequence writes zero.
            var lastTapUptimeMillis = 0L
            var lastTapPosition = Offset.Zero
            var pressedPosition = Offset.Zero
            while (true) {
                // The Initial pass delivers the event before descendants can consume it, so taps
                // on text content still count.
                val event = awaitPointerEvent(pass = PointerEventPass.Initial)
                if (event.changes.size != 1) {
                    // More than one pointer is a pinch/multi-touch, never a tap.
                    lastTapUptimeMillis = 0L
                    continue
                }
                val change = event.changes[0]
                when {
                    !change.previousPressed && change.pressed -> {
                        // Press: record where this press started for the
                        // release-side drag check, then see whether it completes
                        // a double-tap with the previous tap.
                        pressedPosition = change.position
                        // Fires on the second press, so that tap's later movement or release is
                        // not checked.
                        if (
                            lastTapUptimeMillis > 0 &&
                            change.uptimeMillis - lastTapUptimeMillis <= viewConfiguration.doubleTapTimeoutMillis &&
                            (change.position - lastTapPosition).getDistance() <= viewConfiguration.touchSlop
                        ) {
                            onDoubleTap()
                            lastTapUptimeMillis = 0L
                        }
                    }
                    change.previousPressed && !change.pressed -> {
                        // For example, with a touch slop of 8 px, releasing 10 px from the press
                        // counts as a drag.
                        val moved = (change.position - pressedPosition).getDistance() > viewConfiguration.touchSlop
                        if (moved) {
                            lastTapUptimeMillis = 0L
                        } else {
                            // The timeout runs from this release to the next press.
                            lastTapUptimeMillis = change.uptimeMillis
                            lastTapPosition = change.position
                        }
                    }
                }
            }
        }
    }
