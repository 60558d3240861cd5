/*
 * The state is checked once before the suspending delay; if the calling coroutine is cancelled
 * during the wait, the badge stays visible.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Font size badge auto-hide after 2s. */
internal suspend fun CoroutineScope.hideFontSizeEntryAfterDelay(
    fontSizeEntryVisible: MutableState<Boolean>,
    fontSizeMenuOpen: MutableState<Boolean>
) {
    if (fontSizeEntryVisible.value && !fontSizeMenuOpen.value) {
        // Opening the menu during this wait does not stop the hide.
        delay(2000)
        fontSizeEntryVisible.value = false
    }
}
