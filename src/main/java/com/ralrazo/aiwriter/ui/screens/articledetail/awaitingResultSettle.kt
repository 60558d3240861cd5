/*
 * Sets the settle flag whenever the view model's settled tick is positive; newParagraphToast
 * clears it later.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.runtime.MutableState

/**
 * 结果空窗结束信号：tick 大于 0 时标记待处理，由后续检查新段落是否可见。
 */
internal suspend fun awaitingResultSettle(
    viewModel: ArticleDetailViewModel,
    awaitingResultSettlePending: MutableState<Boolean>,
) {
    if (viewModel.awaitingResultSettledTick <= 0) return
    awaitingResultSettlePending.value = true
}
