package com.ralrazo.aiwriter.ui.screens.generatedarticle

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Shows the scrollbar for a short period, then hides it again.
 */
internal class ScrollbarVisibilityHandler(
    private val scrollbarVisible: MutableState<Boolean>
) {
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        scrollbarVisible.value = true
        // Shows the scrollbar, then hides it 1500 ms later. If cancelled during the delay, it
        // stays visible.
        delay(1500)
        scrollbarVisible.value = false
    }
}
