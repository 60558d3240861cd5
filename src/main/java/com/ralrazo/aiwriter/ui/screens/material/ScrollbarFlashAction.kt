/*
 * Shows the scrollbar, suspends for 1500 ms, then hides it. If the coroutine is cancelled during
 * the delay, the flag stays true.
 */
package com.ralrazo.aiwriter.ui.screens.material

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class ScrollbarFlashAction(
    private val scrollbarVisible: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        scrollbarVisible.value = true
        delay(1500)
        scrollbarVisible.value = false
    }
}
