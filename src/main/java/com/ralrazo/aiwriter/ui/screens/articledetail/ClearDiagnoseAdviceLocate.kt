package com.ralrazo.aiwriter.ui.screens.articledetail

import kotlinx.coroutines.delay

internal suspend fun clearDiagnoseAdviceLocate(
    locate: DiagnoseAdviceLocate?,
    locateSentenceBounds: Pair<Float, Float>?,
    viewModel: ArticleDetailViewModel,
) {
    if (locate == null) return
    val requestId = locate.requestId
    if (locateSentenceBounds != null) return
    // Give layout time to report the sentence bounds before dropping the request.
    delay(800L)
    // A newer locate that arrived during the delay is left in place.
    if (viewModel.diagnoseAdviceLocate?.requestId == requestId) {
        viewModel.clearDiagnoseAdviceLocate()
    }
}
