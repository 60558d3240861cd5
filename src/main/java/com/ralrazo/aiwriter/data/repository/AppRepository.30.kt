package com.ralrazo.aiwriter.data.repository

import android.util.Log
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.network.RetrofitClient
import com.ralrazo.aiwriter.data.network.dto.TitleAdoptRequest
import com.ralrazo.aiwriter.data.network.dto.TitleAdoptResponse
import com.ralrazo.aiwriter.data.network.dto.TitlePendingResponse

object AppRepository {

    private const val TAG = "AppRepo"

    // =========================================================================
    // 标题产品功能 (title)：标题任务提交与待采纳 + 采纳操作
    // =========================================================================

    /**
     * 提交标题任务后的统一跟踪：将缓存中的 titleDone 置 0，清理并重新写入任务类型 3 的
     * `PendingTask` 记录（targetId 为文章 ID），最后通知各监听端刷新额度。
     */
    private suspend fun trackTitleTaskSubmitted(articleId: String) {
        updateGeneratedArticleTitleDoneInCache(articleId, 0)
        // 防止同一文章重新生成时累积多条类型 3 的 PendingTask 记录。
        // 使用 try-catch 容错：DB 操作失败不影响后续 insertTask 和 quota 刷新。
        try {
            PendingTaskRepository.deleteByTaskTypeAndTargetId(3, articleId)
        } catch (e: Exception) {
            Log.e(TAG, "trackTitleTaskSubmitted: 清理旧 pending 记录失败", e)
        }
        // 以文章 ID 为 targetId，任务文章 ID 置空
        try {
            val insertResult = PendingTaskRepository.insertTask(3, articleId, "")
            Log.d(TAG, "trackTitleTaskSubmitted: insertTask result=$insertResult targetId=$articleId")
        } catch (e: Exception) {
            Log.e(TAG, "trackTitleTaskSubmitted: insertTask 失败", e)
        }
        // Each DB step catches its own exception, so the quota refresh runs even when both fail.
        notifyQuotaChanged()
    }

    /** 获取某篇文章的全部待采纳标题。 */
    suspend fun fetchPendingTitles(articleId: String): NetworkResult<TitlePendingResponse> {
        // A non-numeric articleId becomes gaId 0, and the request is still sent with that value.
        val gaId = articleId.toIntOrNull() ?: 0
        Log.d("AppRepository", "fetchPendingTitles: articleId=$articleId, gaId=$gaId")
        val result = RetrofitClient.safeApiCall { RetrofitClient.apiService.getPendingTitles(gaId) }
        if (result is NetworkResult.Success) {
            val data = result.data as? TitlePendingResponse
            return if (data != null) {
                Log.d("AppRepository", "fetchPendingTitles: has_pending=${data.hasPending}, count=${data.titles.size}")
                NetworkResult.Success(data)
            } else {
                Log.w("AppRepository", "fetchPendingTitles: data 为空，兜底 has_pending=0")
                // A Success whose payload is not a TitlePendingResponse is replaced with
                // has_pending 0, so callers never get a null body on success.
                NetworkResult.Success(TitlePendingResponse(0))
            }
        }
        // ClientError and ServerError pass through unchanged.
        return result
    }

    /** 采纳推荐标题：成功后同步本地缓存并清理 pending 记录，返回后端消息文案。 */
    suspend fun adoptRecommendedTitle(articleId: String, title: String): NetworkResult<String> {
        val gaId = articleId.toIntOrNull() ?: 0
        Log.d("AppRepository", "adoptRecommendedTitle: articleId=$articleId, gaId=$gaId")
        // message 提升到外层，使 Success 分支中也可访问后端返回的文案
        var message = ""
        // The message is captured inside the block because the Success result below only carries
        // the response body; it is read only on the Success path.
        val result = RetrofitClient.safeApiCall {
            val response = RetrofitClient.apiService.adoptTitle(TitleAdoptRequest(gaId, title))
            // 始终设置 message（无论 code 是否有效）
            message = response.message
            // codeCheck 由 safeApiCall 外层统一处理，这里只需返回 response
            response
        }
        if (result is NetworkResult.Success<*>) {
            Log.d("AppRepository", "adoptRecommendedTitle: 成功, message=$message")
            // 优先使用后端返回的 title，data 或 title 为空时回退用户选中的 title
            val responseBody = result.data as? TitleAdoptResponse

            // A null or blank backend title falls back to the title the user chose, so the caches
            // never receive an empty title.
            val normalizedTitle = responseBody?.title?.takeIf { it.isNotBlank() } ?: title

            updateArticleStateInAllCaches(articleId) { article -> article.copy(title = normalizedTitle) }
            // 标题采纳后同步更新最近浏览记录中该文章组的标题
            syncRecentlyBrowsedTitleForArticleGroup(articleId, normalizedTitle)
            // 清理已采纳的 pending 记录（type=3）
            try {
                // A failed delete is only logged; the adoption still returns Success.
                PendingTaskRepository.deleteByTaskTypeAndTargetId(3, articleId)
            } catch (e: Exception) {
                Log.e(TAG, "adoptRecommendedTitle: 删除 pending 记录失败", e)
            }
        }
        // On Success the data is swapped for display text, and a blank backend message becomes
        // "标题已更新".
        return when (result) {
            is NetworkResult.Success<*> -> {
                val displayMsg = if (message.isBlank()) "标题已更新" else message
                NetworkResult.Success(displayMsg)
            }
            is NetworkResult.ClientError -> result
            is NetworkResult.ServerError -> result
        }
    }

}
