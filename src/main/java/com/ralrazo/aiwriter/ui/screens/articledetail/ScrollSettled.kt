package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

/**
 * Suspends until a scroll begins; returns at once if one is already running.
 */
internal suspend fun awaitScrollSettled(scrollState: ScrollState, isFirstEntry: MutableState<Boolean>) {
    // Clear the first-entry flag as soon as a scroll starts.
    snapshotFlow { scrollState.isScrollInProgress }.first { it }
    isFirstEntry.value = false
}
