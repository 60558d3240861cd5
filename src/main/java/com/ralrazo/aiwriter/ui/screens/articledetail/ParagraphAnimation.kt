/*
 * Times the inline paragraph animation: Confirming and Discarding each wait 350 ms, switch to
 * their Done phase, then call finishParagraphAnimation; any other phase returns at once.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import kotlinx.coroutines.delay

/** 段落内联动画运行器 */
suspend fun runParagraphAnimation(viewModel: ArticleDetailViewModel, phase: ParagraphAnimPhase) {
    when (phase) {
        ParagraphAnimPhase.Confirming -> {
            delay(350)
            viewModel.paragraphAnimPhase = ParagraphAnimPhase.ConfirmDone
            delay(350)
            viewModel.finishParagraphAnimation()
        }
        ParagraphAnimPhase.Discarding -> {
            delay(350)
            // With pendingOpType 2, the Done phase is set and the animation finished at once, so
            // the whole run takes about 350 ms instead of 700.
            if (viewModel.pendingOpType == 2) {
                // 操作类型 2：直接结束动画，不再等待
                viewModel.paragraphAnimPhase = ParagraphAnimPhase.DiscardDone
                viewModel.finishParagraphAnimation()
            } else {
                viewModel.paragraphAnimPhase = ParagraphAnimPhase.DiscardDone
                delay(350)
                viewModel.finishParagraphAnimation()
            }
        }
        else -> {}
    }
}
