/*
 * Shows the scrollbar for 1.5 seconds, then hides it; cancelling during the wait leaves it
 * visible.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun flashScrollbar(scrollbarVisible: MutableState<Boolean>) {
    scrollbarVisible.value = true
    delay(1500L)
    scrollbarVisible.value = false
}
