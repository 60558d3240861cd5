/*
 * A flow collector that ignores each emitted Int and settles the view model's awaiting
 * paragraph-result window only while that window is open.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import kotlinx.coroutines.flow.FlowCollector

/** 段落结果收集回调，结算等待窗口 */
class AwaitingParagraphResultCollector(private val viewModel: ArticleDetailViewModel) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // 仅在等待段落结果期间才结算
        if (!viewModel.isAwaitingParagraphResult) return
        viewModel.settleAwaitingParagraphResult()
    }
}
