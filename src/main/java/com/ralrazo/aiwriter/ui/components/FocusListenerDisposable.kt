/*
 * Returned from a DisposableEffect so that leaving composition detaches a window-focus listener
 * from the dialog's view tree observer.
 */
package com.ralrazo.aiwriter.ui.components

import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.runtime.DisposableEffectResult

/** Removes the [ViewTreeObserver.OnWindowFocusChangeListener] from [dialogView] on dispose. */
class FocusListenerDisposable(
    private val dialogView: View,
    private val focusListener: ViewTreeObserver.OnWindowFocusChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        // Must be the same listener instance that was registered.
        dialogView.viewTreeObserver.removeOnWindowFocusChangeListener(focusListener)
    }
}
