/*
 * Switches a dialog into fullscreen only once the soft keyboard is gone and text focus is
 * released. It hides the keyboard through both the Compose controller and InputMethodManager, and
 * clears focus. It then polls the IME insets and the focus flag every 30 ms, for at most 600 ms,
 * before setting the fullscreen flag.
 */
package com.ralrazo.aiwriter.ui.components

import android.os.SystemClock
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.delay

private suspend fun enterFullscreenAfterDelay(
    controller: SoftwareKeyboardController?,
    imm: InputMethodManager,
    dialogView: View,
    focusManager: FocusManager,
    dialogImeInsets: WindowInsets,
    dialogDensity: Density,
    isNormalFocused: MutableState<Boolean>,
    isFullscreen: MutableState<Boolean>,
){
    controller?.hide()
    imm.hideSoftInputFromWindow(dialogView.windowToken, 0)
    focusManager.clearFocus()
    // Wait up to 600 ms for the keyboard to go away and focus to clear
    val deadline = SystemClock.uptimeMillis() + 600
    while(SystemClock.uptimeMillis() < deadline &&
        (dialogImeInsets.getBottom(dialogDensity) > 0 || isNormalFocused.value)) {
        delay(30)
    }
    // The extra 200 ms runs even after a timeout, so a stuck keyboard still reaches fullscreen
    // after roughly 800 ms.
    delay(200)
    isFullscreen.value = true
}
