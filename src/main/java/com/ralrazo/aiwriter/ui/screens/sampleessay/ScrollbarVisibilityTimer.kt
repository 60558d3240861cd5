/*
 * Shows the scrollbar for 1.5 seconds and then hides it; if cancelled during the delay, the flag
 * stays true.
 */
package com.ralrazo.aiwriter.ui.screens.sampleessay

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal class ScrollbarVisibilityTimer(
    private val scrollbarVisible: MutableState<Boolean>
) {

    suspend fun execute() {
        scrollbarVisible.value = true
        delay(1500)
        scrollbarVisible.value = false
    }

}
