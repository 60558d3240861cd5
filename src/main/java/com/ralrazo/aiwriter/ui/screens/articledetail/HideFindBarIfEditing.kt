package com.ralrazo.aiwriter.ui.screens.articledetail

import androidx.compose.runtime.MutableState

/** Clears the diagnose locate and hides the find bar while paragraph edit is active. */
internal fun hideFindBarIfParagraphEditActive(
    viewModel: ArticleDetailViewModel,
    findController: ArticleFindController,
    showFindBar: MutableState<Boolean>
) {
    // Outside paragraph edit this returns early, leaving the find bar and diagnose locate
    // untouched.
    if (!viewModel.isParagraphEditActive) return
    viewModel.clearDiagnoseAdviceLocate()
    showFindBar.value = false
    findController.clear()
}
