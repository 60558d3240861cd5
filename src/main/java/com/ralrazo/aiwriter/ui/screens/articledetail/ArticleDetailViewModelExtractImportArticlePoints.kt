/*
 * Asks the repository to extract key points from an imported article using the view model's
 * regenerateExtractType. On success it applies the trimmed points and publishes an event. Empty
 * points and client, server or unexpected failures each set errorMessage instead.
 * isExtractingPoints is cleared on every exit path.
 */
package com.ralrazo.aiwriter.ui.screens.articledetail

import android.util.Log
import com.ralrazo.aiwriter.data.model.GeneratedArticle
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.repository.AppRepository
import java.util.concurrent.CancellationException

internal suspend fun ArticleDetailViewModel.extractImportArticlePoints(article: GeneratedArticle) {
    try {
        val result = AppRepository.extractImportArticlePoints(
            article.id,
            regenerateExtractType,
        )
        when (result) {
            is NetworkResult.Success -> {
                val points = result.data.draftContent.trim()
                // Whitespace-only draftContent trims to empty and counts as a failed extraction.
                if (points.isNotEmpty()) {
                    applyExtractedPoints(points)
                    // seq starts at 1 when there is no earlier event, and otherwise goes up by one
                    // (3 becomes 4), so identical points still give a distinct event.
                    extractedPointsEvent = ExtractPointsEvent(
                        points,
                        (extractedPointsEvent?.seq ?: 0) + 1,
                    )
                } else {
                    errorMessage = "要点提取失败：未提取到有效要点，请重试"
                }
            }
            is NetworkResult.ClientError -> errorMessage = result.message
            is NetworkResult.ServerError -> {
                errorMessage = if (result.isNetworkError) "网络异常，请稍后重试"
                               else "服务器异常: ${result.message}"
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation keeps propagating; this catch must come before the
        // Exception catch, which would otherwise swallow it.
        throw e
    } catch (e: Exception) {
        Log.e("ArticleDetailVM", "extractImportArticlePoints: unexpected exception", e)
        errorMessage = e.message ?: "网络异常，请检查连接"
    } finally {
        isExtractingPoints = false
    }
}
