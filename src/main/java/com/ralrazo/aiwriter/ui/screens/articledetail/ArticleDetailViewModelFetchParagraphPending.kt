/*
 * Fetches paragraph pending state and passes a successful response, with the article id, to
 * applyParagraphPendingResponse; client and server errors are only logged.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import android.util.Log
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.repository.AppRepository

// 段落级待处理状态拉取
internal suspend fun ArticleDetailViewModel.fetchParagraphPending(articleId: String) {
    try {
        when (val r = AppRepository.fetchParagraphPending(articleId)) {
            is NetworkResult.Success -> applyParagraphPendingResponse(r.data, articleId)
            is NetworkResult.ClientError -> Log.w("ArticleDetailVM", "fetchParagraphPending: ClientError ${r.message}")
            is NetworkResult.ServerError -> Log.w("ArticleDetailVM", "fetchParagraphPending: ServerError ${r.message}")
        }
    } catch (e: Exception) {
        Log.e("ArticleDetailVM", "fetchParagraphPending: exception", e)
    }
}
