package com.ralrazo.aiwriter.data.repository

import android.util.Log
import com.ralrazo.aiwriter.data.model.GeneratedArticle
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.network.RetrofitClient
import com.ralrazo.aiwriter.data.network.dto.GenerateRequest
import com.ralrazo.aiwriter.data.network.dto.GenerateResponse
import retrofit2.HttpException
import java.util.concurrent.CancellationException

object AppRepository {
    /**
     * Submits a draft for generation and, on success, puts a placeholder article into the caches
     * before returning. Failures come back as ClientError or ServerError; cancellation is thrown,
     * not wrapped.
     */
    suspend fun submitDraftArticle(
        profileId: Int,
        draftTitle: String,
        draftContent: String = "",
        articleIds: List<Int>,
        extraRule: String = "",
        styleTendency: Int = 1,
        generateContentScope: Int = 1,
        materialIds: List<Int> = emptyList(),
        materialUsageMode: Int = 0,
        isFree: Int = 0
    ): NetworkResult<GenerateResponse> {
        val requestBody = GenerateRequest(
            profileId,
            draftTitle,
            draftContent,
            articleIds,
            extraRule,
            styleTendency,
            generateContentScope,
            materialIds = materialIds,
            materialUsageMode = materialUsageMode,
            isFree = isFree
        )
        // 后端以 code>=0 表示成功
        val codeCheck: (Int) -> Boolean = { it >= 0 }
        // Typed as Any because a success with no data is stored as Unit, which is then handled by
        // the fallback branch.
        val response: NetworkResult<Any> = try {
            val apiResponse = RetrofitClient.apiService.saveDraftArticle(requestBody)
            if (codeCheck(apiResponse.code)) {
                NetworkResult.Success(apiResponse.data ?: Unit)
            } else {
                Log.w(
                    "RetrofitClient",
                    "safeApiCall codeCheck failed: code=${apiResponse.code}, message=${apiResponse.message}"
                )
                NetworkResult.ClientError(apiResponse.code, apiResponse.message)
            }
        } catch (e: HttpException) {
            // The error body is read once here and reused for both the log line and the parsed
            // message.
            val errorBody = e.response()?.errorBody()?.string()
            Log.e("RetrofitClient", "safeApiCall HttpException: code=${e.code()}, body=$errorBody", e)
            val message = RetrofitClient.parseErrorMessage(errorBody) ?: e.message() ?: "请求失败"
            // Only 4xx statuses count as client errors; every other HTTP status becomes
            // ServerError.
            if (e.code() in 400..499) {
                NetworkResult.ClientError(e.code(), message)
            } else {
                NetworkResult.ServerError(e.code(), message, e)
            }
        } catch (e: CancellationException) {
            // Rethrown before the general Exception catch, so coroutine cancellation is not turned
            // into a network error.
            throw e
        } catch (e: Exception) {
            Log.e("RetrofitClient", "safeApiCall Exception: ${e.javaClass.simpleName}: ${e.message}", e)
            // -1 marks a failure that has no HTTP status.
            NetworkResult.ServerError(-1, "网络异常，请稍后重试", e, true)
        }
        return when (response) {
            is NetworkResult.Success -> {
                val data = response.data as? GenerateResponse
                if (data != null) {
                    val essayIds = articleIds.map { it.toString() }
                    // Missing response fields fall back: styleTendency to 1, generateContentScope
                    // to the requested value.
                    val placeholder = GeneratedArticle(
                        data.generateArticleId.toString(),
                        profileId.toString(),
                        data.generateArticleStyleId,
                        -1,
                        data.draftTitle,
                        "",
                        data.draftContent,
                        "",
                        data.referenceTitles ?: emptyList(),
                        essayIds,
                        data.extraRule ?: "",
                        data.styleTendency ?: 1,
                        data.generateContentScope ?: generateContentScope,
                        createTime = System.currentTimeMillis(),
                        isFree = isFree
                    )
                    // Caches are filled before the notification, so code reacting to it can
                    // already find the placeholder.
                    insertPlaceholderToAllCaches(placeholder, essayIds)
                    notifyGenerationSubmitted()
                    NetworkResult.Success(data)
                } else {
                    // data 不是 GenerateResponse 但已成功提交（后端返回 code>=0 但 data 可能为空）
                    Log.w("AppRepository", "submitDraftArticle: 服务端返回 code>=0 但 data=${response.data?.javaClass?.simpleName ?: "null"}，视为保存成功")
                    val essayIds = articleIds.map { it.toString() }
                    // The id comes from the title's hash, so two drafts with the same title get
                    // the same placeholder id.
                    val placeholderId = draftTitle.hashCode().toString()
                    val placeholder = GeneratedArticle(
                        placeholderId,
                        profileId.toString(),
                        0,
                        -1,
                        draftTitle,
                        "",
                        draftContent,
                        "",
                        emptyList(),
                        essayIds,
                        extraRule,
                        styleTendency,
                        generateContentScope,
                        createTime = System.currentTimeMillis(),
                        isFree = isFree
                    )
                    insertPlaceholderToAllCaches(placeholder, essayIds)
                    notifyGenerationSubmitted()
                    // 构造一个占位 GenerateResponse，ID 为 0 表示后端未返回具体 ID
                    NetworkResult.Success(GenerateResponse(
                        generateArticleId = 0,
                        generateArticleStyleId = 0,
                        draftTitle = draftTitle,
                        draftContent = draftContent,
                        extraRule = extraRule
                    ))
                }
            }
            is NetworkResult.ClientError -> response
            is NetworkResult.ServerError -> response
        }
    }
}
