/*
 * Installs a pointer handler for the fullscreen editor. It forwards the focus flag, IME insets,
 * density, input method manager, dialog view and keyboard callback into the block that
 * fullscreenGestureBlock builds.
 */
package com.ralrazo.aiwriter.ui.components

import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density

private suspend fun PointerInputScope.handleFullscreenGestures(
    isFullscreenFocused: MutableState<Boolean>,
    dialogImeInsets: WindowInsets,
    dialogDensity: Density,
    imm: InputMethodManager,
    dialogView: View,
    showKeyboard: ()->Unit
){
    // awaitEachGesture reruns the block for every gesture after all pointers lift, and suspends
    // until the pointer input scope is cancelled.
    awaitEachGesture(fullscreenGestureBlock(
        isFullscreenFocused = isFullscreenFocused,
        dialogImeInsets = dialogImeInsets,
        dialogDensity = dialogDensity,
        imm = imm,
        dialogView = dialogView,
        showKeyboard = showKeyboard
    ))
}
