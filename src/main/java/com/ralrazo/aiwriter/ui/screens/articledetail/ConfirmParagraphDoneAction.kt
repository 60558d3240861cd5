/*
 * Submits the paragraph-done confirmation for the article's id, then turns the network result into
 * view model state. On success it shows a toast, stores the server's modified time as pending and
 * starts the Confirming paragraph animation. Errors and exceptions set errorMessage instead. The
 * request is padded to a 300 ms minimum, and isApplyingParagraph is always cleared at the end.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import android.util.Log
import com.ralrazo.aiwriter.data.model.GeneratedArticle
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.repository.AppRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * 确认当前获取的新内容。
 * 成功后进入 Confirming 动画，不立即刷新文章内容。
 */
internal class ConfirmParagraphDoneAction(
    private val old: GeneratedArticle,
    private val model: ArticleDetailViewModel
) {
    suspend fun run() {
        try {
            val minDelay = 300L
            val startTime = System.currentTimeMillis()
            val result = AppRepository.submitParagraphDone(old.id)
            val elapsed = System.currentTimeMillis() - startTime
            // Pads the call to at least 300 ms. For example, a 120 ms response waits another 180
            // ms, while a 350 ms response does not wait.
            if (elapsed < minDelay) delay(minDelay - elapsed)
            when (result) {
                is NetworkResult.Success -> {
                    Log.d("ArticleDetailVM", "confirmParagraphDone: 成功, message=${result.data.message}, mtime=${result.data.modifiedAt}")
                    // A blank server message falls back to the default toast text.
                    model.toastMessage = result.data.message.ifBlank { "已采纳新内容" }
                    // The modified time is held as pending instead of being written into
                    // model.article here.
                    model.pendingParagraphServerMtime = result.data.modifiedAt
                    model.startParagraphAnimation(ParagraphAnimPhase.Confirming)
                }
                is NetworkResult.ClientError -> {
                    Log.w("ArticleDetailVM", "confirmParagraphDone: ClientError ${result.message}")
                    model.errorMessage = result.message
                }
                is NetworkResult.ServerError -> {
                    Log.e("ArticleDetailVM", "confirmParagraphDone: ServerError ${result.message}")
                    model.errorMessage = if (result.isNetworkError) "网络异常，请稍后重试" else "服务器异常: ${result.message}"
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the coroutine is not reported as an error; the finally
            // block still runs.
            throw e
        } catch (e: Exception) {
            Log.e("ArticleDetailVM", "confirmParagraphDone: exception", e)
            model.errorMessage = e.message ?: "网络异常，请检查连接"
        } finally {
            // Runs after success, error, exception or cancellation alike.
            model.isApplyingParagraph = false
        }
    }
}
