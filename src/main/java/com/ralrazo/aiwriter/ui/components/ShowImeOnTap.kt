package com.ralrazo.aiwriter.ui.components

import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.Density

/**
 * When the field was focused at touch-down but the keyboard is hidden, a completed tap (down and
 * up without moving past the touch slop) restarts input on [dialogView] and then calls [showIme]
 * to bring the keyboard back. A pointer that moves past the touch slop or disappears from the
 * event cancels the tap.
 */
private suspend fun AwaitPointerEventScope.showImeOnTap(
    fullscreenFocused: MutableState<Boolean>,
    dialogImeInsets: WindowInsets,
    dialogDensity: Density,
    imm: InputMethodManager,
    dialogView: View,
    showIme: () -> Unit,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    val downPosition = down.position
    // Focus is sampled at down, because the tap itself can change focus before release.
    val focusedAtDown = fullscreenFocused.value

    val touchSlop = viewConfiguration.touchSlop
    var tapCompleted = false
    var cancelled = false
    while (!tapCompleted && !cancelled) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull { it.id == down.id }
        // A pointer missing from the event, or moved past the slop, cancels the tap.
        if (change == null || (change.position - downPosition).getDistance() > touchSlop) {
            cancelled = true
        } else if (!change.pressed && change.previousPressed) {
            tapCompleted = true
        }
    }

    // A bottom inset of 0 or less means the keyboard is hidden.
    if (tapCompleted && focusedAtDown && dialogImeInsets.getBottom(dialogDensity) <= 0) {
        // Input is restarted on the view before the keyboard is asked to show.
        imm.restartInput(dialogView)
        showIme()
    }
}
