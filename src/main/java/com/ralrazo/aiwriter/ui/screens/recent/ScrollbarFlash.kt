/*
 * Shows the scrollbar, waits 1500 ms, then hides it. If the coroutine is cancelled during the
 * wait, the flag stays true.
 */
package com.ralrazo.aiwriter.ui.screens.recent

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Кратковременно показывает вертикальный скроллбар.
 */
internal suspend fun flashScrollbar(scrollbarVisible: MutableState<Boolean>) {
    scrollbarVisible.value = true
    delay(1500)
    scrollbarVisible.value = false
}
