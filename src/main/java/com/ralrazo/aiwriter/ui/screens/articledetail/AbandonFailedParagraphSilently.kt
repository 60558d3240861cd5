/*
 * Asks the server to discard the failed paragraph draft of an article and only logs the result. It
 * never changes view-model state and lets no ordinary exception reach the caller, so it can be
 * called on an error path without affecting the UI.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import android.util.Log
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.repository.AppRepository
import java.util.concurrent.CancellationException

/**
 * 段落操作失败时的静默丢弃：通知服务器丢弃该稿件，结果只记录日志，不影响 UI。
 */
internal suspend fun abandonFailedParagraphSilently(articleId: String) {
    try {
        when (val result = AppRepository.submitParagraphDiscard(articleId)) {
            is NetworkResult.Success -> Log.d("ArticleDetailVM", "abandonFailedParagraphSilently: 成功")
            is NetworkResult.ClientError -> Log.w("ArticleDetailVM", "abandonFailedParagraphSilently: ClientError ${result.message}")
            is NetworkResult.ServerError -> Log.w("ArticleDetailVM", "abandonFailedParagraphSilently: ServerError ${result.message}")
        }
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation still propagates, since the generic Exception
        // catch below would otherwise swallow it.
        throw e
    } catch (e: Exception) {
        Log.e("ArticleDetailVM", "abandonFailedParagraphSilently: exception", e)
    }
}
