/*
 * Waits two seconds after a shortcut index is set, then resets it to -1; a negative index returns
 * at once.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Set the [editShortcutIndexState] back to no-selection (-1) after 2 seconds.
 */
internal suspend fun CoroutineScope.resetEditShortcutIndex(
    editShortcutIndexState: MutableState<Int>,
) {
    val previousIndex = editShortcutIndexState.value
    if (previousIndex >= 0) {
        delay(2000L)
        // Not rechecked after the delay, so an index set during the wait is cleared too.
        editShortcutIndexState.value = -1
    }
}
