package com.ralrazo.aiwriter.data.repository

import android.util.Log
import com.ralrazo.aiwriter.data.model.GeneratedArticle
import com.ralrazo.aiwriter.data.network.NetworkResult
import com.ralrazo.aiwriter.data.network.RetrofitClient
import com.ralrazo.aiwriter.data.network.dto.GenerateRequest
import com.ralrazo.aiwriter.data.network.dto.GenerateResponse
import com.ralrazo.aiwriter.util.NotificationHelper
import com.ralrazo.aiwriter.util.estimatedWordsForScope

object AppRepository {

    private const val TAG = "AppRepository"

    // ========= 文章生成 =========

    /**
     * 提交文章生成请求，等待服务端返回真实 generateArticleId
     *
     * 流程：
     * 1. 调用生成接口，服务端返回 generateArticleId + draftTitle
     * 2. 写入本地缓存占位数据
     * 3. 客户端写入 pending_tasks 记录本次生成任务
     */
    suspend fun submitGenerateArticle(
        profileId: Int,
        draftTitle: String,
        draftContent: String,
        articleIds: List<Int>,
        extraRule: String,
        styleTendency: Int,
        generateContentScope: Int,
        materialIds: List<Int>,
        materialUsageMode: Int,
        isFree: Int,
        sourceGenerateArticleId: Int?
    ): NetworkResult<GenerateResponse> {
        val request = GenerateRequest(
            profileId = profileId,
            draftTitle = draftTitle,
            draftContent = draftContent,
            articleIds = articleIds,
            extraRule = extraRule,
            styleTendency = styleTendency,
            generateContentScope = generateContentScope,
            materialIds = materialIds,
            materialUsageMode = materialUsageMode,
            isFree = isFree,
            sourceGenerateArticleId = sourceGenerateArticleId
        )
        // 响应码 >= 0 即视为成功
        val result = RetrofitClient.safeApiCall(codeCheck = { code -> code >= 0 }) {
            RetrofitClient.apiService.generateArticle(request)
        }

        if (result is NetworkResult.Success) {
            // 有真实响应数据：服务端返回了 generateArticleId + draftTitle
            // 将服务端真实 ID 写入本地缓存占位数据
            val data = result.data
            if (data is GenerateResponse) {
                // Cache entries keep essay IDs as strings, so [3, 7] becomes ["3", "7"].
                val essayIdStrs = articleIds.map { it.toString() }
                val serverPlaceholder = GeneratedArticle(
                    id = data.generateArticleId.toString(),  // 服务端真实 ID
                    profileId = profileId.toString(),
                    generateArticleStyleId = data.generateArticleStyleId,
                    0,
                    draftTitle = data.draftTitle,
                    "",
                    draftContent = data.draftContent,
                    "",
                    referenceTitles = data.referenceTitles ?: emptyList(),
                    essayIds = essayIdStrs,
                    extraRule = data.extraRule ?: "",
                    styleTendency = data.styleTendency ?: 1,
                    generateContentScope = data.generateContentScope ?: generateContentScope,
                    createTime = System.currentTimeMillis(),
                    isFree = isFree
                )
                insertPlaceholderToAllCaches(serverPlaceholder, essayIdStrs)
                notifyGenerationSubmitted()
                
                // 清理旧 pending_tasks 记录
                try {
                    // Delete before insert so that resubmitting an existing ID leaves one pending
                    // record and clears an earlier "article ready" notification. Failures are only
                    // logged, and the submit still returns success.
                    PendingTaskRepository.deleteByTaskTypeAndTargetId(
                        1,
                        serverPlaceholder.id
                    )
                    NotificationHelper.cancelArticleReadyNotification(serverPlaceholder.id)
                } catch (e: Exception) {
                    Log.e("AppRepo", "submitGenerateArticle: 清理旧 pending 记录失败", e)
                }
                
                // 将本次生成任务插入 pending_tasks
                try {
                    // Task type 1 matches the type used in the delete above. A failed insert is
                    // logged and does not turn the result into an error.
                    val insertResult = PendingTaskRepository.insertTask(
                        1,
                        serverPlaceholder.id,
                        serverPlaceholder.draftTitle,
                        estimatedWordsForScope(serverPlaceholder.generateContentScope)
                    )
                    Log.d("AppRepo", "submitGenerateArticle: insertTask result=${insertResult.toLong()} targetId=${serverPlaceholder.id}")
                } catch (e: Exception) {
                    Log.e("AppRepo", "submitGenerateArticle: insertTask 失败", e)
                }

                return NetworkResult.Success(data)
            } else {
                Log.w(TAG, "submitGenerateArticle: 服务端返回 code>=0 但 data=${data?.javaClass?.simpleName ?: "null"}，视为提交成功")
                // code>=0 视为提交成功，使用客户端兜底占位数据
                val essayIds = articleIds.map { it.toString() }
                // Fallback ID is the draftTitle hash, so the same title always maps to the same
                // cache ID, which may be negative. No pending_tasks record is written on this
                // path.
                val fallbackPlaceholder = GeneratedArticle(
                    id = draftTitle.hashCode().toString(),
                    profileId = profileId.toString(),
                    generateArticleStyleId = 0,
                    0,
                    draftTitle = draftTitle,
                    "",
                    draftContent = draftContent,
                    "",
                    referenceTitles = emptyList(),
                    essayIds = essayIds,
                    extraRule = extraRule,
                    styleTendency = styleTendency,
                    generateContentScope = generateContentScope,
                    createTime = System.currentTimeMillis(),
                    isFree = isFree
                )
                insertPlaceholderToAllCaches(fallbackPlaceholder, essayIds)
                notifyGenerationSubmitted()
                
                // The returned generateArticleId is 0, not the placeholder's hash ID, so callers
                // cannot use it to find the cached entry.
                return NetworkResult.Success(
                    GenerateResponse(
                        generateArticleId = 0,
                        0,
                        draftTitle = draftTitle,
                        draftContent = draftContent,
                        extraRule = extraRule
                    )
                )
            }
        }

        // Error results are passed through unchanged, and no cache entry or notification is
        // created for them.
        return result
    }
}
