package com.ralrazo.aiwriter.data.repository

import android.util.Log
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.network.RetrofitClient
import com.ralrazo.aiwriter.data.network.dto.ParagraphRegenerateResponse
import com.ralrazo.aiwriter.data.network.dto.ParagraphRegenerateTextRequest
import com.ralrazo.aiwriter.util.ContentHashUtil
import java.util.concurrent.CancellationException
import retrofit2.HttpException

object AppRepository {

    private const val TAG = "AppRepository"

    //
    // ========== Paragraph API ==========
    //

    /** 局部段落重写 */
    suspend fun submitRegenerateText(
        articleId: String,
        oldContent: String,
        offsetStart: Int,
        offsetEnd: Int,
        paragraphIndex: Int?,
        extraRule: String?,
        styleTendency: Int = 2,
        isRetry: Boolean = false,
        suppressListTop: Boolean = false
    ): NetworkResult<ParagraphRegenerateResponse> {
        // A non-numeric articleId is sent as 0 instead of failing the call.
        val articleIdInt = articleId.toIntOrNull() ?: 0
        val oldParagraphHash = ContentHashUtil.paragraphHash(oldContent)

        // is_retry is 1 for retries and null otherwise, never 0.
        val request = ParagraphRegenerateTextRequest(
            article_id = articleIdInt,
            old_content = oldContent,
            offset_start = offsetStart,
            offset_end = offsetEnd,
            paragraph_index = paragraphIndex,
            old_paragraph_hash = oldParagraphHash,
            extra_rule = extraRule,
            style_tendency = styleTendency,
            is_retry = if (isRetry) 1 else null
        )

        Log.d(TAG, "submitRegenerateText: articleId=$articleId, range=[$offsetStart,$offsetEnd)")

        val result: NetworkResult<ParagraphRegenerateResponse> = try {
            val response = RetrofitClient.apiService.regenerateText(request)
            // A rejected business code is returned as ClientError carrying the server's code,
            // whatever its range.
            if (!acceptRegenerateTextCode(response.code)) {
                Log.w("RetrofitClient", "safeApiCall codeCheck failed: code=${response.code}, message=${response.message}")
                NetworkResult.ClientError(response.code, response.message)
            } else {
                // 无 data 时以 Unit 代替，转换失败会落入下方的 Exception 分支
                NetworkResult.Success((response.data ?: Unit) as ParagraphRegenerateResponse)
            }
        } catch (e: HttpException) {
            val errorBody = e.response()?.errorBody()?.string()
            Log.e("RetrofitClient", "safeApiCall HttpException: code=${e.code()}, body=$errorBody", e)
            // The message falls back from the parsed error body, to the HTTP status message, to a
            // fixed text.
            val message = RetrofitClient.parseErrorMessage(errorBody) ?: e.message() ?: "请求失败"
            // Only 4xx statuses become ClientError; 5xx and any other non-2xx status become
            // ServerError.
            if (e.code() in 400 until 500) {
                NetworkResult.ClientError(e.code(), message)
            } else {
                NetworkResult.ServerError(e.code(), message, e)
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being reported as a
            // ServerError with code -1.
            throw e
        } catch (e: Exception) {
            Log.e("RetrofitClient", "safeApiCall Exception: ${e.javaClass.simpleName}: ${e.message}", e)
            NetworkResult.ServerError(-1, "网络异常，请稍后重试", e, true)
        }
        Log.d(TAG, "submitRegenerateText: result class=${result.javaClass.simpleName}, isSuccess=${result.isSuccess}")
        return when (result) {
            is NetworkResult.Success -> {
                val data = result.data
                if (data is ParagraphRegenerateResponse) {
                    // Submission is tracked only on success; error results are returned unchanged
                    // without tracking.
                    trackParagraphTaskSubmitted(articleId, 4, suppressListTop)
                    NetworkResult.Success(data)
                } else {
                    Log.w(TAG, "submitRegenerateText: 兜底路径，视为提交成功")
                    trackParagraphTaskSubmitted(articleId, 4, suppressListTop)
                    // 构造一个占位 Success
                    val fakeResponse = ParagraphRegenerateResponse(0, articleIdInt)
                    NetworkResult.Success(fakeResponse)
                }
            }
            is NetworkResult.ClientError, is NetworkResult.ServerError -> result
        }
    }


}
