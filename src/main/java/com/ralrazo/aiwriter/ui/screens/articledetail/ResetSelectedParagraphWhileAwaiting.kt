/*
 * Clears the double-tap paragraph selection while the view model awaits a paragraph result, except
 * for operation type 2.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.runtime.MutableState

/**
 * 正在等待段落結果且操作類型不是 2 時，清除雙擊選取的段落。
 */
internal suspend fun resetSelectedParagraphWhileAwaiting(
    viewModel: ArticleDetailViewModel,
    selectedParagraphIndex: MutableState<Int>,
) {
    if (viewModel.isAwaitingParagraphResult && viewModel.awaitingParagraphOpType != 2) {
        // -1 means no paragraph is selected.
        selectedParagraphIndex.value = -1
    }
}
