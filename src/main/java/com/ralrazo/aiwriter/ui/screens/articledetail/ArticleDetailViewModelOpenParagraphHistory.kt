/*
 * Fetches the stored versions of one paragraph and opens the history dialog on the last version,
 * unless a newer request has replaced this one.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import com.ralrazo.aiwriter.data.model.GeneratedArticle
import com.ralrazo.aiwriter.data.repository.ParagraphHistoryRepository

internal suspend fun ArticleDetailViewModel.openParagraphHistory(
    current: GeneratedArticle,
    paragraphText: String,
    requestSeq: Int
) {
    val versions = ParagraphHistoryRepository.getVersions(current.id, paragraphText)
    if (requestSeq != paragraphHistoryRequestSeq) return
    paragraphHistoryVersions = versions
    // An empty list gives index 0, and three versions give index 2.
    paragraphHistoryIndex = (versions.size - 1).coerceAtLeast(0)
    isParagraphHistoryLoading = false
    showParagraphHistoryDialog = true
}
