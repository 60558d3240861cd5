package com.ralrazo.aiwriter.data.repository

import android.util.Log
import com.ralrazo.aiwriter.data.model.GeneratedArticle
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.network.RetrofitClient
import com.ralrazo.aiwriter.data.network.dto.TitleRecommendRequest
import com.ralrazo.aiwriter.data.network.dto.TitleRecommendResponse
import com.ralrazo.aiwriter.data.network.dto.UpdateArticleTitleRequest
import com.ralrazo.aiwriter.data.network.dto.UpdateArticleTitleResponse

object AppRepository {

    private const val TAG = "AppRepository"

    // ============================================================================
    // 文章拓展接口逻辑
    // ============================================================================

    suspend fun updateGeneratedArticleTitle(
        articleId: String,
        newTitle: String
    ): NetworkResult<UpdateArticleTitleResponse> {
        // A non-numeric articleId becomes 0 and the request is still sent with that id, while the
        // cache steps below keep using the original string.
        val gaId = articleId.toIntOrNull() ?: 0
        Log.d(TAG, "updateGeneratedArticleTitle: articleId=$articleId, gaId=$gaId")
        val request = UpdateArticleTitleRequest(title = newTitle)
        val result = RetrofitClient.safeApiCall { RetrofitClient.apiService.updateArticleTitle(gaId, request) }
        if (result is NetworkResult.Success) {
            // 后端返回空标题时沿用本地提交的标题
            val updated = result.data.title.ifBlank { newTitle }
            // Local caches and recently browsed titles change only after the server reports
            // success, so a failed call leaves every local copy untouched.
            updateArticleStateInAllCaches(articleId) { it.copy(title = updated) }
            syncRecentlyBrowsedTitleForArticleGroup(articleId, updated)
            Log.d(TAG, "updateGeneratedArticleTitle: 成功, title=${result.data.title}")
        }
        return result
    }

    /**
     * 提交生成标题任务
     */
    suspend fun submitTitleRecommend(articleId: String): NetworkResult<TitleRecommendResponse> {
        val gaId = articleId.toIntOrNull() ?: 0
        Log.d(TAG, "submitTitleRecommend: articleId=$articleId, gaId=$gaId")
        val request = TitleRecommendRequest(generatedArticleId = gaId)
        val result = RetrofitClient.safeApiCall { RetrofitClient.apiService.recommendTitle(request) }
        return when (result) {
            is NetworkResult.Success -> {
                val data = result.data as? TitleRecommendResponse
                when {
                    data != null -> {
                        trackTitleTaskSubmitted(articleId)
                        NetworkResult.Success(data)
                    }
                    // 兜底：data 解析失败，视为提交成功
                    else -> {
                        Log.w(TAG, "submitTitleRecommend: 兜底路径，视为提交成功")
                        // Tracking runs on both success paths, so polling starts even when the
                        // body could not be read.
                        trackTitleTaskSubmitted(articleId)
                        // This response is built locally: resultId is the parsed gaId (0 for a
                        // non-numeric id) and status 1.
                        NetworkResult.Success(TitleRecommendResponse(
                            errorCode = 0,
                            errorReason = null,
                            resultId = gaId,
                            status = 1
                        ))
                    }
                }
            }
            is NetworkResult.ClientError -> {
                // HTTP 409 特殊处理：已存在批次
                if (result.code == 409) {
                    Log.w(TAG, "submitTitleRecommend: 409 已存在批次，补建轮询记录")
                    // A 409 still records the polling entry, but the ClientError goes back
                    // unchanged, so callers must handle 409 themselves.
                    trackTitleTaskSubmitted(articleId)
                }
                result
            }
            is NetworkResult.ServerError -> result
        }
    }
}
