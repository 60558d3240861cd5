/*
 * Checks whether the request text has paragraph history and then opens the content menu, but only
 * if this request is still the latest one. The history lookup runs before the sequence check.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.runtime.MutableState

internal suspend fun applyParagraphHistoryState(
    viewModel: ArticleDetailViewModel,
    requestText: String,
    requestSeq: Int,
    contentMenuRequestSeq: MutableState<Int>,
    contentMenuHasHistory: MutableState<Boolean>,
    showContentMenu: MutableState<Boolean>
) {
    val hasHistory = viewModel.hasParagraphHistory(requestText)
    // The lookup suspends, so a newer menu request may bump the sequence in the meantime. A stale
    // result, such as requestSeq 3 when the current value is 4, is dropped instead of overwriting
    // the menu state.
    if (requestSeq != contentMenuRequestSeq.value) {
        return
    }
    contentMenuHasHistory.value = hasHistory
    showContentMenu.value = true
}
