/*
 * Jumps the list to its first item without animation, and skips the call when the notices list is
 * empty.
 */
package com.ralrazo.aiwriter.ui.screens.user

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.ralrazo.aiwriter.data.model.Notice

internal suspend fun scrollNoticesToTop(listState: LazyListState, notices: MutableState<List<Notice>>) {
    if (notices.value.isNotEmpty()) {
        listState.scrollToItem(0)
    }
}
