package com.ralrazo.aiwriter.data.repository

import android.util.Log
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.network.RetrofitClient
import com.ralrazo.aiwriter.data.network.dto.ApiResponse
import com.ralrazo.aiwriter.data.network.dto.ParagraphRegenerateRequest
import com.ralrazo.aiwriter.data.network.dto.ParagraphRegenerateResponse
import com.ralrazo.aiwriter.util.ContentHashUtil
import java.util.concurrent.CancellationException
import retrofit2.HttpException

object AppRepository {
    private const val TAG = "AppRepository"
    private val dismissedParagraphLabelIds = mutableSetOf<String>()

    suspend fun submitRegenerateParagraph(
        articleId: String,
        oldContent: String,
        paragraphIndex: Int? = null,
        extraRule: String,
        styleTendency: Int = 1,
        isRetry: Boolean = false,
        suppressListTop: Boolean = false
    ): NetworkResult<ParagraphRegenerateResponse> {
        // A non-numeric articleId is sent as 0 rather than failing.
        val numericId = articleId.toIntOrNull() ?: 0
        val request = ParagraphRegenerateRequest(
            articleId = numericId,
            paragraphContent = oldContent,
            paragraphIndex = paragraphIndex,
            oldHash = ContentHashUtil.paragraphHash(oldContent),
            extraRule = extraRule,
            styleTendency = styleTendency,
            isRetry = if (isRetry) 1 else null
        )
        Log.d(TAG, "submitRegenerateParagraph: articleId=$articleId")
        val client = RetrofitClient
        val codeCheck: (Int) -> Boolean = { code -> code == 200 }
        val result: NetworkResult<ParagraphRegenerateResponse> = try {
            val response: ApiResponse<ParagraphRegenerateResponse> =
                RetrofitClient.apiService.regenerateParagraph(request)
            if (codeCheck(response.code)) {
                // 无 data 时以 Unit 代替，强转失败会落入下方的异常分支
                val data = (response.data ?: Unit) as ParagraphRegenerateResponse
                NetworkResult.Success(data)
            } else {
                Log.w("RetrofitClient", "safeApiCall codeCheck failed: code=${response.code}, message=${response.message}")
                NetworkResult.ClientError(response.code, response.message)
            }
        } catch (e: HttpException) {
            // The error body is read once here and reused for both the log and the message.
            val errorBody = e.response()?.errorBody()?.string()
            Log.e("RetrofitClient", "safeApiCall HttpException: code=${e.code()}, body=$errorBody", e)
            val message = client.parseErrorMessage(errorBody) ?: e.message() ?: "请求失败"
            // 4xx becomes ClientError; every other HTTP failure becomes ServerError.
            if (e.code() in 400..499) {
                NetworkResult.ClientError(e.code(), message)
            } else {
                NetworkResult.ServerError(e.code(), message, e)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("RetrofitClient", "safeApiCall Exception: ${e.javaClass.simpleName}: ${e.message}", e)
            // Code -1 marks a failure with no HTTP status, including the cast failure above.
            NetworkResult.ServerError(-1, "网络异常，请稍后重试", e, true)
        }
        Log.d(TAG, "submitRegenerateParagraph: result class=${result.javaClass.simpleName}, isSuccess=${result.isSuccess}")
        if (result is NetworkResult.Success) {
            val vm = result.data as? ParagraphRegenerateResponse
            if (vm == null) {
                // 未取得响应体时按提交成功处理
                Log.w(TAG, "submitRegenerateParagraph: 兜底路径，视为提交成功")
                trackParagraphTaskSubmitted(articleId, 1, suppressListTop)
                return NetworkResult.Success(ParagraphRegenerateResponse(0, numericId))
            }
            trackParagraphTaskSubmitted(articleId, 1, suppressListTop)
            return NetworkResult.Success(vm)
        }
        return result
    }

    /**
     * Deletes the article's old type-2 pending record before inserting a new one, so at most one
     * stays per article. Either step failing is only logged and never blocks the notification.
     */
    private suspend fun trackParagraphTaskSubmitted(
        articleId: String,
        paragraphOp: Int,
        suppressListTop: Boolean
    ) {
        updateGeneratedArticleParagraphInCache(articleId, 0)
        updateGeneratedArticleParagraphOpInCache(articleId, paragraphOp)
        // The article's paragraph label can show again after a new submission.
        dismissedParagraphLabelIds.remove(articleId)
        try {
            PendingTaskRepository.deleteByTaskTypeAndTargetId(2, articleId)
        } catch (e: Exception) {
            Log.e("AppRepo", "trackParagraphTaskSubmitted: 清理旧 pending 记录失败", e)
        }
        try {
            val insertResult = PendingTaskRepository.insertTask(2, articleId, "")
            Log.d("AppRepo", "trackParagraphTaskSubmitted: insertTask result=$insertResult targetId=$articleId")
        } catch (e: Exception) {
            Log.e("AppRepo", "trackParagraphTaskSubmitted: insertTask 失败", e)
        }
        // With suppressListTop set, only the quota notification fires, not the
        // generation-submitted one.
        if (suppressListTop) {
            notifyQuotaChanged()
        } else {
            notifyGenerationSubmitted()
        }
    }

}
