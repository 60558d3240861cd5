package com.ralrazo.aiwriter.data.repository

import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.network.RetrofitClient
import com.ralrazo.aiwriter.data.network.dto.DiagnoseRequest
import com.ralrazo.aiwriter.data.network.dto.DiagnoseResponse
import com.ralrazo.aiwriter.data.network.dto.UpdateArticlePointsRequest

object AppRepository {

    private const val TAG = "AppRepository"

    /**
     * 诊断文章问题。
     *
     * @param id          文章ID（即 GeneratedArticle.id）
     * @param category    问题类型：writing（编写问题）/ data（数据问题），可为空
     * @param type        类型，可为空
     * @param articleMd5  当前文章的唯一标识码，由前一次接口返回提供，可为空
     */
    suspend fun diagnoseArticle(
        id: String,
        category: String?,
        type: String?,
        articleMd5: String?
    ): NetworkResult<DiagnoseResponse> {
        // 空白参数按未传处理
        val request = DiagnoseRequest(
            category?.takeIf { it.isNotBlank() },
            type?.takeIf { it.isNotBlank() },
            articleMd5?.takeIf { it.isNotBlank() }
        )
        // The codeCheck lambda accepts only 200. ClientError and ServerError pass through
        // unchanged.
        return when (val result = RetrofitClient.safeApiCall(
            apiCall = { RetrofitClient.apiService.diagnoseArticle(id, request) },
            codeCheck = { it == 200 }
        )) {
            is NetworkResult.Success -> {
                // A Success without data becomes ServerError(-1), so callers never receive a
                // Success holding null; -1 is not an HTTP status.
                if (result.data != null) {
                    NetworkResult.Success(result.data)
                } else {
                    NetworkResult.ServerError(-1, "问题检测失败：服务端未返回数据")
                }
            }
            is NetworkResult.ClientError -> result
            is NetworkResult.ServerError -> result
        }
    }

    /**
     * 更新文章要点。
     * 调用成功后，同步将各缓存中对应文章的 draftContent 更新为传入的 draftContent。
     *
     * @param articleId    文章ID（即 GeneratedArticle.id）
     * @param draftContent 要更新的要点内容
     */
    suspend fun updateArticlePoints(
        articleId: String,
        draftContent: String
    ): NetworkResult<Unit> {
        val request = UpdateArticlePointsRequest(draftContent)
        // Caches are updated only on Success. On any error they keep the old draftContent, so
        // local state never shows unsaved points.
        return when (val result = RetrofitClient.safeApiCall(
            apiCall   = { RetrofitClient.apiService.updateArticlePoints(articleId, request) },
            codeCheck = { it == 200 }
        )) {
            is NetworkResult.Success -> {
                // 接口成功后，通用更新所有缓存中对应文章的要点内容
                updateArticleStateInAllCaches(articleId) { art ->
                    art.copy(draftContent = draftContent)
                }
                android.util.Log.d(TAG, "updateArticlePoints: 成功, articleId=$articleId")
                // Any response body is dropped. Callers get only Unit.
                NetworkResult.Success(Unit)
            }
            is NetworkResult.ClientError -> result
            is NetworkResult.ServerError -> result
        }
    }
}
