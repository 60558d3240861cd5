package com.ralrazo.aiwriter.data.repository

import android.util.Log
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.network.RetrofitClient
import com.ralrazo.aiwriter.data.network.dto.ParagraphPendingResponse

object AppRepository {

    private const val TAG = "AppRepository"

    // ==================== 段落修改候选相关 ====================

    /**
     * 获取段落待处理状态
     *
     * @param articleId 文章 ID
     * @return 成功时 data 为 ParagraphPendingResponse；返回的 data 为空时兜底为 has_pending=0
     */
    suspend fun fetchParagraphPending(articleId: String): NetworkResult<ParagraphPendingResponse> {
        // A non-numeric articleId becomes 0, and the request is still sent with gaId 0.
        val gaId = articleId.toIntOrNull() ?: 0
        Log.d(TAG, "fetchParagraphPending: articleId=$articleId, gaId=$gaId")
        val result = RetrofitClient.safeApiCall {
            RetrofitClient.apiService.getParagraphPending(gaId)
        }
        return when (result) {
            is NetworkResult.Success -> {
                // If data is missing or of another type, the cast gives null instead of throwing.
                val data = result.data as? ParagraphPendingResponse
                if (data != null) {
                    Log.d(TAG, "fetchParagraphPending: has_pending=${data.hasPending}, op_type=${data.opType}, done=${data.done}, offset='${data.offset}', old.len=${data.oldContent.length}, new.len=${data.newContent.length}")
                    NetworkResult.Success(data)
                } else {
                    Log.w(TAG, "fetchParagraphPending: data 为空，兜底 has_pending=0")
                    NetworkResult.Success(ParagraphPendingResponse(0))
                }
            }
            is NetworkResult.ClientError, is NetworkResult.ServerError -> result
        }
    }

    /**
     * 确认某一段已编辑完成，成功后清除缓存中该文章的段落状态
     */
    suspend fun submitParagraphDone(articleId: String): NetworkResult<ContentChangeResult> {
        val gaId = articleId.toIntOrNull() ?: 0
        Log.d(TAG, "submitParagraphDone: articleId=$articleId, gaId=$gaId")
        // message 与 mtime 取自原始响应，与 code 校验结果无关
        var responseMessage = ""
        var mtime = 0L
        val result = RetrofitClient.safeApiCall {
            val response = RetrofitClient.apiService.confirmParagraphDone(gaId)
            // These are assigned inside the call, so they hold the raw response values even when
            // safeApiCall turns the response into an error. They are read only in the Success
            // branch.
            responseMessage = response.message
            mtime = response.data?.mtimeMillis ?: 0L
            response
        }

        return when (result) {
            is NetworkResult.Success -> {
                Log.d(TAG, "submitParagraphDone: 成功, message=$responseMessage, mtime=$mtime")
                // Both cached paragraph states are cleared only after a confirmed success. An
                // error leaves the cache as it was.
                updateGeneratedArticleParagraphInCache(articleId, null)
                updateGeneratedArticleParagraphOpInCache(articleId, null)
                NetworkResult.Success(
                    ContentChangeResult(
                        message = responseMessage,
                        mtimeMillis = mtime
                    )
                )
            }
            is NetworkResult.ClientError, is NetworkResult.ServerError -> {
                // Generic types are erased, so this cast does no runtime check. The error result
                // passes through unchanged.
                @Suppress("UNCHECKED_CAST")
                val resultAny: NetworkResult<ContentChangeResult> = result as NetworkResult<ContentChangeResult>
                resultAny
            }
        }
    }

}
