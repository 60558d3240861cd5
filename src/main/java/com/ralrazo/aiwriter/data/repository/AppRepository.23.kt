package com.ralrazo.aiwriter.data.repository

import android.util.Log
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.network.RetrofitClient
import com.ralrazo.aiwriter.data.network.dto.ApiResponse
import com.ralrazo.aiwriter.data.network.dto.ParagraphInsertRequest
import com.ralrazo.aiwriter.data.network.dto.ParagraphRegenerateResponse
import com.ralrazo.aiwriter.util.ContentHashUtil
import java.util.concurrent.CancellationException
import retrofit2.HttpException

object AppRepository {

    // ========== 操作按钮：在段落后插入提交 ==========
    /**
     * 提交"在段落后插入"任务（后端异步）
     */
    suspend fun submitInsertParagraph(
        articleId: String,
        oldContent: String,
        paragraphIndex: Int?,
        extraRule: String?,
        styleTendency: Int,
        isRetry: Boolean,
        suppressListTop: Boolean
    ): NetworkResult<ParagraphRegenerateResponse> {
        val request = ParagraphInsertRequest(
            articleId = articleId.toIntOrNull() ?: 0,
            oldContent = oldContent,
            paragraphIndex = paragraphIndex,
            oldHash = ContentHashUtil.insertAnchorHash(oldContent),
            extraRule = extraRule,
            styleTendency = styleTendency,
            isRetry = if (isRetry) 1 else null
        )
        Log.d("AppRepository", "submitInsertParagraph: articleId=$articleId, anchor.len=${oldContent.length}")
        // Only a body code of exactly 200 counts as success; any other code, including 201,
        // becomes a ClientError.
        val codeCheck: (Int) -> Boolean = { code -> code == 200 }
        val result: NetworkResult<ParagraphRegenerateResponse> = try {
            val response: ApiResponse<ParagraphRegenerateResponse> =
                RetrofitClient.apiService.insertParagraph(request)
            if (codeCheck(response.code)) {
                // 缺少 data 时以 Unit 代替，转换失败会落入下方的 Exception 分支
                NetworkResult.Success((response.data ?: Unit) as ParagraphRegenerateResponse)
            } else {
                Log.w("RetrofitClient", "safeApiCall codeCheck failed: code=${response.code}, message=${response.message}")
                NetworkResult.ClientError(response.code, response.message)
            }
        } catch (e: HttpException) {
            // errorBody().string() consumes the body, so it is read once and reused for logging
            // and parsing.
            val errorBody = e.response()?.errorBody()?.string()
            Log.e("RetrofitClient", "safeApiCall HttpException: code=${e.code()}, body=$errorBody", e)
            // Falls back from the parsed server message to the HTTP reason, then to a fixed text.
            val message = RetrofitClient.parseErrorMessage(errorBody) ?: e.message() ?: "请求失败"
            // Only 4xx maps to ClientError; 5xx and any other status become ServerError.
            if (e.code() in 400..499) {
                NetworkResult.ClientError(e.code(), message)
            } else {
                NetworkResult.ServerError(e.code(), message, e)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("RetrofitClient", "safeApiCall Exception: ${e.javaClass.simpleName}: ${e.message}", e)
            NetworkResult.ServerError(-1, "网络异常，请稍后重试", e, true)
        }
        Log.d("AppRepository", "submitInsertParagraph: result class=${result.javaClass.simpleName}, isSuccess=${result.isSuccess}")
        when (result) {
            is NetworkResult.Success -> {
                // 没有响应数据时走兜底路径
                val resp = result.data as? ParagraphRegenerateResponse
                if (resp != null) {
                    // Submission is tracked only on success; error results return untracked.
                    trackParagraphTaskSubmitted(articleId, paragraphOp = 2, suppressListTop = suppressListTop)
                    return NetworkResult.Success(resp)
                }
                Log.w("AppRepository", "submitInsertParagraph: 兜底路径，视为提交成功")
                trackParagraphTaskSubmitted(articleId, paragraphOp = 2, suppressListTop = suppressListTop)
                return NetworkResult.Success(ParagraphRegenerateResponse(taskId = 0, articleId = articleId.toIntOrNull() ?: 0))
            }
            is NetworkResult.ClientError, is NetworkResult.ServerError -> return result
        }
    }

}
