/*
 * Consumes the pending settle flag once layout is ready and the new paragraph has a position. It
 * then shows a toast only if the paragraph lies outside the viewport, unless an unresolved pending
 * paragraph is still unshown while the animation phase is Idle.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import com.ralrazo.aiwriter.util.ToastHelper

/**
 * 结果空窗结束信号消费：新段落自然可见则静默；不可见时视 pending 状态弹出 Toast 提示。
 */
internal suspend fun newParagraphToast(
    scrollState: ScrollState,
    viewModel: ArticleDetailViewModel,
    context: Context,
    awaitingResultSettlePending: MutableState<Boolean>,
    boxLayoutY: MutableState<Float>,
    newParagraphY: MutableState<Float>,
    newParagraphBottomY: MutableState<Float>,
    newParagraphVisible: MutableState<Boolean>,
) {
    if (!awaitingResultSettlePending.value ||
        boxLayoutY.value <= 0f ||
        scrollState.viewportSize <= 0
    ) return
    if (newParagraphY.value <= 0f) return  // 新段落尚未重组出 → 等下一轮（约束标志保留）
    // Cleared only after a position exists, so one settle signal gives at most one toast.
    awaitingResultSettlePending.value = false

    val sv = scrollState.value.toFloat()
    val viewBot = scrollState.viewportSize + sv
    val paraY = boxLayoutY.value + newParagraphY.value
    val paraBot = boxLayoutY.value + newParagraphBottomY.value
    // Overlap test: with scroll 300 and viewport 800, a paragraph from 1150 to 1300 counts as
    // hidden because 1150 is not below 1100.
    val paraVisible = paraY < viewBot && paraBot > sv
    if (paraVisible) return
    // 新段落 pending 未处理、尚未显示且动画空闲时不弹 Toast
    val newParaPending = viewModel.hasPendingParagraph && !viewModel.pendingResolved
    if (!newParaPending || newParagraphVisible.value ||
        viewModel.paragraphAnimPhase != ParagraphAnimPhase.Idle
    ) {
        ToastHelper.show(context, "新内容已生成")
    }
}
