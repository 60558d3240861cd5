package com.ralrazo.aiwriter.data.repository

import android.util.Log
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.network.RetrofitClient
import com.ralrazo.aiwriter.data.network.dto.ParagraphInsertTextRequest
import com.ralrazo.aiwriter.data.network.dto.ParagraphRegenerateResponse
import com.ralrazo.aiwriter.util.ContentHashUtil
import java.util.concurrent.CancellationException
import retrofit2.HttpException

object AppRepository {

    /**
     * 提交段落插入文字任务（type=3）。成功时记录已提交任务；返回数据缺失时走兜底路径，仍视为提交成功。
     */
    suspend fun submitInsertText(
        articleId: String,
        oldContent: String,
        offset: Int,
        paragraphIndex: Int?,
        extraRule: String?,
        styleTendency: Int,
        isRetry: Boolean,
        suppressListTop: Boolean = false
    ): NetworkResult<ParagraphRegenerateResponse> {
        // A non-numeric articleId is sent as 0.
        val articleIdInt = articleId.toIntOrNull() ?: 0
        val oldContentHash = ContentHashUtil.paragraphHash(oldContent)
        // A first attempt sends null, not 0, for the retry field.
        val retryInt = if (isRetry) 1 else null
        val request = ParagraphInsertTextRequest(
            articleIdInt,
            oldContent,
            offset,
            paragraphIndex,
            oldContentHash,
            extraRule,
            styleTendency,
            retryInt
        )
        Log.d(
            "AppRepository",
            "submitInsertText: articleId=$articleId, offset=$offset"
        )

        val client = RetrofitClient
        // body code 判定：0 或 2xx 视为成功
        val codeCheck: (Int) -> Boolean = { bodyCode -> bodyCode == 0 || bodyCode in 200..299 }
        val result: NetworkResult<ParagraphRegenerateResponse> = try {
            val response = client.apiService.insertText(request)
            if (codeCheck(response.code)) {
                NetworkResult.Success((response.data ?: Unit) as ParagraphRegenerateResponse)
            } else {
                Log.w(
                    "RetrofitClient",
                    "safeApiCall codeCheck failed: code=${response.code}, message=${response.message}"
                )
                // Any rejected body code becomes a ClientError, even one like 500, because the
                // HTTP exchange itself succeeded.
                NetworkResult.ClientError(response.code, response.message)
            }
        } catch (e: HttpException) {
            val errorBody = e.response()?.errorBody()?.string()
            Log.e("RetrofitClient", "safeApiCall HttpException: code=${e.code()}, body=$errorBody", e)
            // The message comes from the parsed error body first, then the exception's message,
            // then a fixed text.
            val message = client.parseErrorMessage(errorBody) ?: e.message() ?: "请求失败"
            // Only HTTP 4xx counts as a client error; every other HTTP status is a ServerError.
            if (e.code() in 400..499) {
                NetworkResult.ClientError(e.code(), message)
            } else {
                NetworkResult.ServerError(e.code(), message, e)
            }
        } catch (e: CancellationException) {
            // Rethrow cancellation so the coroutine still stops; otherwise the generic catch below
            // would turn it into a ServerError.
            throw e
        } catch (e: Exception) {
            Log.e("RetrofitClient", "safeApiCall Exception: ${e.javaClass.simpleName}: ${e.message}", e)
            // Code -1 marks a failure with no HTTP status, such as I/O or parsing.
            NetworkResult.ServerError(-1, "网络异常，请稍后重试", e, true)
        }
        Log.d(
            "AppRepository",
            "submitInsertText: result class=${result::class.java.simpleName}, isSuccess=${result.isSuccess}"
        )
        return when (result) {
            is NetworkResult.Success -> {
                val data = result.data
                if (data is ParagraphRegenerateResponse) {
                    // The task is recorded only on success; errors pass through unchanged and
                    // record nothing.
                    trackParagraphTaskSubmitted(articleId, 3, suppressListTop)
                    NetworkResult.Success(data)
                } else {
                    Log.w("AppRepository", "submitInsertText: 兜底路径，视为提交成功")
                    trackParagraphTaskSubmitted(articleId, 3, suppressListTop)
                    val fallbackId = articleId.toIntOrNull() ?: 0
                    NetworkResult.Success(
                        ParagraphRegenerateResponse(code = 0, id = fallbackId)
                    )
                }
            }
            is NetworkResult.ClientError -> result
            is NetworkResult.ServerError -> result
        }
    }

}
